/*
 * Base class for HTTP request writers. It keeps the HttpClient given at construction and leaves
 * both write overloads, with and without a CachedConnection, to subclasses, which return the
 * HttpResponse. toBytes turns the message into body bytes for them.
 */
package com.renronia.container.protocol.http.writer;

import com.renronia.container.core.sclite.CachedConnection;
import com.renronia.container.protocol.http.HTTPBaseConfig;
import com.renronia.container.protocol.util.SafeSerialization;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

/**
 * HTTP请求写出器：按请求配置将消息发往服务端并返回响应
 */
public abstract class RequestWriter {

	private HttpClient client;

	public RequestWriter(HttpClient client) {
		this.client = client;
	}

	public HttpClient getClient() {
		return client;
	}

	public abstract HttpResponse write(Object msg, HTTPBaseConfig conf) throws Exception;

	public abstract HttpResponse write(Object msg, HTTPBaseConfig conf, CachedConnection context) throws Exception;

	/**
	 * byte[]原样，String按编码，其他对象序列化
	 */
	protected byte[] toBytes(Object msg, String encoding) throws Exception {
		if (msg instanceof byte[])
			return (byte[]) msg;
		if (msg instanceof String)
			return ((String) msg).getBytes(encoding);
		// null matches neither instanceof test, so a null message also reaches
		// SafeSerialization.serialize.
		return SafeSerialization.serialize(msg);
	}
}
