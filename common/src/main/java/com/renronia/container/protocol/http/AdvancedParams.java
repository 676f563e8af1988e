/*
 * Mutable bean of HTTP client tuning values; each field starts at the default shown and changes
 * only through its setter.
 */
package com.renronia.container.protocol.http;

/**
 * HTTP客户端连接池与socket参数
 */
public class AdvancedParams {

	/**
	 * Both timeouts default to 10000 ms, that is 10 seconds.
	 */
	private int connectionTimeout = 10000; /* 连接超时(毫秒) */

	private int readTimeout = 10000; /* 读超时(毫秒) */

	private boolean tcpNoDelay = true;

	private int soLinger = -1; /* -1: 不启用 */

	/**
	 * With 20 connections in total and 10 per host, at least two hosts are needed to fill the
	 * pool.
	 */
	private int maxConnCount = 20; /* 连接池最大连接数 */

	private int connPerHostCount = 10; /* 每个主机最大连接数 */

	/**
	 * Null until set; the getter and setter keep the underscores, so bean tools see the property
	 * as no_client_cache.
	 */
	private String no_client_cache; /* "true": 不转发If-Modified-Since/If-None-Match */

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public int getSoLinger() {
		return soLinger;
	}

	public void setSoLinger(int soLinger) {
		this.soLinger = soLinger;
	}

	public int getMaxConnCount() {
		return maxConnCount;
	}

	public void setMaxConnCount(int maxConnCount) {
		this.maxConnCount = maxConnCount;
	}

	public int getConnPerHostCount() {
		return connPerHostCount;
	}

	public void setConnPerHostCount(int connPerHostCount) {
		this.connPerHostCount = connPerHostCount;
	}

	public String getNo_client_cache() {
		return no_client_cache;
	}

	public void setNo_client_cache(String no_client_cache) {
		this.no_client_cache = no_client_cache;
	}
}
