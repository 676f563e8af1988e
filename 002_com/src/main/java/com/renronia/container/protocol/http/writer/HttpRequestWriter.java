/*
 * Base of the HTTP writers. A subclass builds the request for its method, taking the address from
 * getUri and the body bytes from toBytes. It then calls execute, which adds the dedicated-line
 * Host, the headers and cookies kept in the context and the configured headers before sending, and
 * buffers the reply.
 */
package com.renronia.container.protocol.http.writer;

import com.renronia.container.core.sclite.IBaseContext;
import com.renronia.container.protocol.http.HTTPBaseConfig;
import com.renronia.container.protocol.http.HTTPProtocolConfig;
import com.renronia.container.protocol.http.HTTPTransfer;
import com.renronia.container.protocol.util.PayloadCodec;
import com.renronia.container.sclite.ContextConstants;
import com.renronia.sdk.RenroNiaSDK;

import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP请求写出器：按请求配置将消息发往服务端并返回响应
 */
public abstract class HttpRequestWriter {

	private HttpClient client;

	/**
	 * Shared with subclasses; here only its advanced parameters are read, for the no-client-cache
	 * switch.
	 */
	protected HTTPProtocolConfig config;

	public HttpRequestWriter(HttpClient client, HTTPProtocolConfig config) {
		this.client = client;
		this.config = config;
	}

	public abstract HttpResponse write(Object msg, HTTPBaseConfig conf, IBaseContext context) throws Exception;

	/**
	 * 上下文中的URL优先于配置的URL
	 */
	protected String getUri(HTTPBaseConfig conf, IBaseContext context) {
		String httpUrl = context != null ? (String) context.getLocalizedValue(ContextConstants.HTTPURL) : null;
		return httpUrl != null && httpUrl.trim().length() > 0 ? httpUrl : conf.getUri();
	}

	/**
	 * 设置专线Host、上下文中保留的头和cookie、配置的头
	 */
	protected HttpResponse execute(HttpRequestBase request, HTTPBaseConfig conf, IBaseContext context) throws Exception {
		// Only the dedicated setting "M" sets the Host header, to the configured host name,
		// replacing any Host the request already had.
		if ("M".equals(RenroNiaSDK.getDedicated())) {
			request.setHeader("Host", RenroNiaSDK.getHostname());
		}
		String keepHeader = context != null ? (String) context.getLocalizedValue(ContextConstants.HTTP_HEADERS) : null;
		if (keepHeader != null) {
			Map<String, String> headerMap = HTTPTransfer.stringToMap(keepHeader);
			// When no_client_cache is "true", dropping the conditional headers leaves the server
			// nothing to answer 304 Not Modified against.
			if ("true".equals(config.getAdvancedParams().getNo_client_cache())) {
				headerMap.remove("If-Modified-Since");
				headerMap.remove("If-None-Match");
			}
			for (Map.Entry<String, String> entry : headerMap.entrySet()) {
				request.addHeader(entry.getKey(), entry.getValue());
			}
		}
		// Kept cookies go into a cookie store that belongs only to this call's HttpContext, not to
		// the shared client.
		HttpContext localContext = new BasicHttpContext();
		String keepCookie = context != null ? (String) context.getLocalizedValue(ContextConstants.HTTP_COOKIES) : null;
		if (keepCookie != null) {
			BasicCookieStore cookieStore = new BasicCookieStore();
			HTTPTransfer.setRequestCookie(cookieStore, HTTPTransfer.stringToMap(keepCookie));
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}
		// Configured headers are added after the context headers; addHeader appends, so a name
		// present in both is sent twice.
		if (conf.getHeaders() != null) {
			Iterator<Map.Entry<String, String>> iter = conf.getHeaders().entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				request.addHeader(entry.getKey(), entry.getValue());
			}
		}
		HttpResponse response = client.execute(request, localContext);
		if (response.getEntity() != null) {
			// 响应体读入内存即归还池中连接：调用方只读报文帧，不读到流尾
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
		}
		return response;
	}

	/**
	 * byte[]原样，String按编码，其他对象序列化
	 */
	protected byte[] toBytes(Object msg, String encoding) throws Exception {
		// A byte array is returned itself, not copied; any type other than String goes to
		// PayloadCodec.
		if (msg instanceof byte[])
			return (byte[]) msg;
		if (msg instanceof String)
			return ((String) msg).getBytes(encoding);
		return PayloadCodec.serialize(msg);
	}
}
