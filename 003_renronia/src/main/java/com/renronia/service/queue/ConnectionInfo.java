/*
 * Pairs a socket with a service name, but the name accessors are private, so other classes can
 * only read or set the socket.
 */
package com.renronia.service.queue;

import java.net.Socket;

/**
 * 持有连接 Socket 及对应的服务名
 */
public final class ConnectionInfo {

	private Socket socket;
	private String serviceName;

	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket connect) {
		this.socket = connect;
	}

	private String getServiceName() {
		return serviceName;
	}

	private void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
