/*
 * Holds the settings for one HTTP protocol endpoint: identity, server or client mode, an IO
 * direction code, and grouped sub-configs for common, request and response settings, plus security
 * and advanced parameters. The common group starts filled. The request, response, security and
 * advanced parts stay null until their setters run, so readers of those getters must allow for
 * null.
 */
package com.renronia.container.protocol.http;

import com.renronia.container.protocol.config.ProtocolConfig;

public class HTTPProtocolConfig extends ProtocolConfig{
	
	private String id; /*标识*/
	
	private String protocolName; /*协议名称*/
	
	private boolean isServerSide; /* 服务端 or 客户端模式*/
	
	private int ioDirection; /* 输入输出方向 */
	
	/**
	 * Starts as an empty HTTPBaseConfig, so getCommonConfig returns an object even if no setter
	 * ran, unless setCommonConfig is given null.
	 */
	private HTTPBaseConfig commonConfig = new HTTPBaseConfig();
	
	/**
	 * Stays null until setReqConfig is called; respConfig and advancedParams below work the same
	 * way.
	 */
	private HTTPBaseConfig reqConfig = null;	
	
	private HTTPBaseConfig respConfig = null;
	
	private SecurityConfig security;
	
	private AdvancedParams advancedParams = null;
	
	
	public void setCommonConfig(HTTPBaseConfig commonConfig) {
		this.commonConfig = commonConfig;
	}

	public void setReqConfig(HTTPBaseConfig reqConfig) {
		this.reqConfig = reqConfig;
	}

	public void setRespConfig(HTTPBaseConfig respConfig) {
		this.respConfig = respConfig;
	}

	public void setAdvancedParams(AdvancedParams advancedParams) {
		this.advancedParams = advancedParams;
	}

	public String getID() {
		return id;
	}

	public String getProtocolName() {
		return protocolName;
	}

	/**
	 * Returns false for a new instance until setServerSide(true) is called.
	 */
	public boolean getServerSide() {
		return isServerSide;
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}

	public void setServerSide(boolean isServerSide) {
		this.isServerSide = isServerSide;
	}

	
	public HTTPBaseConfig getReqConfig() {
		return reqConfig;
	}

	public HTTPBaseConfig getRespConfig() {
		return respConfig;
	}

	public HTTPBaseConfig getCommonConfig(){
		return this.commonConfig;
	}

	public int getIODirection() {
		return ioDirection;
	}

	public void setIODirection(int direction) {
		this.ioDirection = direction;
	}	
	
	public SecurityConfig getSecurity() {
		return security;
	}

	public void setSecurity(SecurityConfig security) {
		this.security = security;
	}	
	
	public AdvancedParams getAdvancedParams() {
		return advancedParams;
	}

	

}
