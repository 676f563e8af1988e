/*
 * Base for request writers: a subclass builds a GET or POST from the per-call config and passes it
 * to execute, which adds context headers and runs it on the shared HttpClient; toBytes gives
 * subclasses one common message-to-bytes conversion.
 */
package com.renronia.container.protocol.http.writer;

import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.http.HTTPBaseConfig;
import com.renronia.container.protocol.http.HTTPProtocolConfig;
import com.renronia.container.protocol.http.HTTPTransfer;
import com.renronia.container.protocol.util.PayloadCodec;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * 按请求配置把报文写给远端，返回远端的响应
 */
public abstract class HttpRequestWriter {

	private HttpClient client;

	public HttpRequestWriter(HttpClient client, HTTPProtocolConfig config) {
		this.client = client;
	}

	public abstract HttpResponse write(Object msg, HTTPBaseConfig conf, RequestContext ctx) throws Exception;

	/**
	 * 带上上下文中的头信息(HTTP_HEADERS)发送请求
	 */
	protected HttpResponse execute(HttpRequestBase request, RequestContext ctx) throws IOException {
		// The attribute must be a String in the format HTTPTransfer.stringToMap parses; addHeader
		// keeps any header of the same name already on the request.
		if (ctx != null && ctx.getAttribute("HTTP_HEADERS") != null) {
			Map<String, String> headers = HTTPTransfer.stringToMap((String) ctx.getAttribute("HTTP_HEADERS"));
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				request.addHeader(entry.getKey(), entry.getValue());
			}
		}
		return client.execute(request);
	}

	/**
	 * 字节数组原样，字符串按编码，其它对象序列化
	 */
	protected byte[] toBytes(Object msg, String encoding) throws IOException {
		// Byte arrays go out as the same array; GetMethodWriter and PostMethodWriter check for
		// null before calling, so they never pass null to serialize.
		if (msg instanceof byte[]) {
			return (byte[]) msg;
		}
		if (msg instanceof String) {
			return ((String) msg).getBytes(encoding);
		}
		return PayloadCodec.serialize(msg);
	}
}
