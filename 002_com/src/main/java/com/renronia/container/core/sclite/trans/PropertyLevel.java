/*
 * Enumerates two property levels, SYSTEM and APPLICATION, in that order.
 */
package com.renronia.container.core.sclite.trans;

/**
 * 
 * 属性级别
 */
public enum PropertyLevel {
	SYSTEM, APPLICATION
}
