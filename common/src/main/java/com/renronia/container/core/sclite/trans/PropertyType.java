/*
 * Six constants whose ordinals follow declaration order, CONSTANT at zero through RGLOBALVAR at
 * five.
 */
package com.renronia.container.core.sclite.trans;

/**
 * 
 *属性类型
 * 系统级上下文得到赋予的属性类型有CONSTANT/LOCALVAR/PARAMVAR/RETURNVAR/RGLOBALVAR/PGLOBALVAR
 */
public enum PropertyType {
	CONSTANT, LOCALVAR, PARAMVAR, RETURNVAR, PGLOBALVAR,RGLOBALVAR;
}
