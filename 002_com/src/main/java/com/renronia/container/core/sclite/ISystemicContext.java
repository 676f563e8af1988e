/*
 * Adds a serial string accessor and a close operation to the base context.
 */
package com.renronia.container.core.sclite;

/**
 * 
 *系统级上下文接口
 */
public interface ISystemicContext extends IBaseContext
{
	public String getSerial();    //获取上下文串号
	public void close();
}
