/*
 * Keeps the request bytes passed to its constructor and builds the reply text from them as UTF-8;
 * reset drops the request, after which hasData is false.
 */
package com.renronia.service;

import java.nio.charset.StandardCharsets;

import com.renronia.container.util.common.ServiceHandler;

/**
 * 示例服务（conf/api_handler.xml 中的 H1）：应答 = "REPLY:" + 请求报文
 */
public class SampleService implements ServiceHandler {
	private byte[] request;

	public SampleService(byte[] request) {
		this.request = request;
	}

	public boolean isReady() {
		return true;
	}

	public void reset() {
		request = null;
	}

	public boolean hasData() {
		return request != null;
	}

	public String getLabel() {
		return "sample";
	}

	public byte[] getResponseData() {
		// Valid only while hasData() is true; after reset() the null request makes this throw
		// NullPointerException.
		return ("REPLY:" + new String(request, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
	}
}
