/*
 * Sends one HTTP request for a message and reads its reply. writeRequest picks the address and
 * method and hands the first message object to a GET or POST writer. readResponse passes the reply
 * to a ResponseReader built from the response configuration, and writeAndRead chains the two.
 */
package com.renronia.container.protocol.http;

import com.renronia.container.core.sclite.CachedConnection;
import com.renronia.container.protocol.http.reader.ResponseReader;
import com.renronia.container.protocol.http.writer.GetMethodWriter;
import com.renronia.container.protocol.http.writer.PostMethodWriter;
import com.renronia.container.protocol.http.writer.RequestWriter;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

/**
 * HTTP客户端的请求写出与响应读取
 */
public class HTTPDataHandler {

	private static final Log log = LogFactory.getLog(HTTPDataHandler.class);

	/**
	 * 发送请求：上下文中的HTTP_METHOD优先，否则取请求配置的方法；GET以外都用POST
	 */
	public static HttpResponse writeRequest(HttpClient httpClient, Object[] objs, HTTPProtocolConfig config,
			CachedConnection ctx) throws IOException {
		// An empty request address is filled in from the common address inside the shared config,
		// so later calls find it already set.
		if (config.getReqConfig().getUri() == null || "".equals(config.getReqConfig().getUri())) {
			config.getReqConfig().setUri(config.getCommonConfig().getUri());
		}
		String httpMethod = ctx.get("HTTP_METHOD");
		if (httpMethod == null) {
			httpMethod = config.getReqConfig().getMethod();
		}
		// Any method other than GET, including a missing one, goes to the POST writer; for example
		// "get" selects GET and "PUT" selects POST.
		RequestWriter writer = "GET".equalsIgnoreCase(httpMethod) ? new GetMethodWriter(httpClient)
				: new PostMethodWriter(httpClient, config);
		try {
			return writer.write(objs[0], config.getReqConfig(), ctx);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * 按响应配置的action读取响应
	 */
	public static Object readResponse(HttpResponse response, HTTPProtocolConfig config, CachedConnection ctx)
			throws IOException {
		return new ResponseReader(response, ctx, config).read(config.getRespConfig());
	}

	public static Object writeAndRead(HttpClient httpClient, Object[] objs, HTTPProtocolConfig config,
			CachedConnection ctx) throws IOException {
		HttpResponse response = writeRequest(httpClient, objs, config, ctx);
		return readResponse(response, config, ctx);
	}
}
