/*
 * Mutable bean for one side of an HTTP exchange; uri and headers start null, method defaults to
 * lowercase "post", action to 1 and encoding to UTF-8.
 */
package com.renronia.container.protocol.http;

import java.util.Map;

/**
 * HTTP配置（公共、请求、响应各一份）
 */
public class HTTPBaseConfig {

	private String uri; /* 地址 */

	private String method = "post"; /* get or post */

	private int action = 1; /* 1:byte[] 2:String 3:反序列化对象 */

	/**
	 * The writers use this encoding to turn String messages into bytes, and ResponseWriter also
	 * names it in the Content-Type.
	 */
	private String encoding = "UTF-8"; /* 编码 */

	private Map<String, String> headers; /* 附加的HTTP头 */

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
}
