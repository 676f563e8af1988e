/*
 * Sends a message as a GET request, putting the message text after the address as its query
 * string.
 */
package com.renronia.container.protocol.http.writer;

import com.renronia.container.core.sclite.CachedConnection;
import com.renronia.container.protocol.http.HTTPBaseConfig;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 以GET方法发送消息，消息作为查询串
 */
public class GetMethodWriter extends RequestWriter {

	public GetMethodWriter(HttpClient client) {
		super(client);
	}

	@Override
	public HttpResponse write(Object msg, HTTPBaseConfig conf) throws Exception {
		// Without a context, the configured address is always used.
		return this.write(msg, conf, null);
	}

	@Override
	public HttpResponse write(Object msg, HTTPBaseConfig conf, CachedConnection context) throws Exception {
		// 上下文中的URL优先于配置的URL
		String httpUrl = context != null ? context.get("httpurl") : null;
		String uri = httpUrl != null && httpUrl.trim().length() > 0 ? httpUrl : conf.getUri();
		if (msg != null) {
			uri += (uri.indexOf('?') < 0 ? "?" : "&") + new String(toBytes(msg, conf.getEncoding()), conf.getEncoding());
		}
		return getClient().execute(new HttpGet(uri));
	}
}
