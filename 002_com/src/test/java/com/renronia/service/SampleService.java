/*
 * Decodes the request and encodes the reply as UTF-8, so malformed input bytes come back replaced.
 */
package com.renronia.service;

import java.nio.charset.StandardCharsets;

/**
 * 示例服务（conf/api_handler.xml 中配置）：回复 = "RE:" + 请求报文。
 */
public class SampleService implements Service {
	public byte[] execute(byte[] data) {
		return ("RE:" + new String(data, StandardCharsets.UTF_8))
				.getBytes(StandardCharsets.UTF_8);
	}
}
