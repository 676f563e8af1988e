/*
 * Mutable holder that pairs a socket with a service name string, exposed through plain getters and
 * setters that check nothing.
 */
package com.renronia.service.queue;

import java.net.Socket;

public class QueueBean {
	/**
	 * Stored as given; this class never opens or closes it.
	 */
	private Socket connect;
	private String serviceName;
	public Socket getConnect() {
		return connect;
	}
	public void setConnect(Socket connect) {
		this.connect = connect;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
