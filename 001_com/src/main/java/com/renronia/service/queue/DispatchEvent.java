/*
 * Mutable holder for one queued request: the handler class name to create, the request bytes, and
 * the stream the reply is written back to. The setters only store references; nothing is copied or
 * checked.
 */
package com.renronia.service.queue;

import java.io.OutputStream;

/**
 * 队列中的请求事件：处理类名、请求数据和应答写回的流
 */
public class DispatchEvent {

	private String handlerClassName;

	private byte[] request;

	private OutputStream outputStream;

	public String getHandlerClassName() {
		return handlerClassName;
	}

	public void setHandlerClassName(String handlerClassName) {
		this.handlerClassName = handlerClassName;
	}

	public byte[] getRequest() {
		return request;
	}

	public void setRequest(byte[] request) {
		this.request = request;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}
}
