/*
 * Stream handler given to a URL so each connection it opens gets one timeout for both connecting
 * and reading; getInstance makes a new handler on every call.
 */
package com.renribex.esb.ftp.server.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * 带连接超时和读超时的URL连接处理器(http/https)
 */
public class ClientTimeoutHandler extends URLStreamHandler {

	private int timeOut;

	private ClientTimeoutHandler(int timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * @param timeOut 连接和读超时毫秒数
	 */
	public static ClientTimeoutHandler getInstance(int timeOut) {
		return new ClientTimeoutHandler(timeOut);
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		// 用缺省处理器打开，避免递归回到本处理器
		URLConnection conn = new URL(u.toExternalForm()).openConnection();
		// Zero means no timeout; a negative value throws IllegalArgumentException.
		conn.setConnectTimeout(timeOut);
		conn.setReadTimeout(timeOut);
		return conn;
	}
}
