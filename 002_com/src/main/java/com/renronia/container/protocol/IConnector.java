/*
 * Defines a protocol connector. ProtocolManage creates one per configured protocol, calls
 * setConfig, then start when asked, and stop on reload or clear; receive and send carry messages
 * through an IBaseContext.
 */
package com.renronia.container.protocol;

import com.renronia.container.core.sclite.IBaseContext;
import com.renronia.container.protocol.config.ProtocolConfig;

import java.io.IOException;

public interface IConnector
{
	
	public void setConfig(ProtocolConfig protocolConfig);//初始化协议的时候初始化配置参数
	
	public ProtocolConfig getConfig();//获取协议配置参数

	public void start() throws ProtocolException;//协议启动
	
	public void stop() throws ProtocolException;//协议结束
	
	public boolean isStarted();//协议查询
	
	public void setStarted(boolean flag);//设置是否启动流程
	
	public int getProtocolMode();//获得通信模式
	
	public Object receive(IBaseContext context)throws IOException;//收消息
	
	public Object send(IBaseContext context)throws IOException;//发消息
}
