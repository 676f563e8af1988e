/*
 * Sends the message as a GET query string appended to the address in the per-call config.
 */
package com.renronia.container.protocol.http.writer;

import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.http.HTTPBaseConfig;
import com.renronia.container.protocol.http.HTTPProtocolConfig;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 以GET方法发送报文，报文为查询串
 */
public class GetMethodWriter extends HttpRequestWriter {

	public GetMethodWriter(HttpClient client, HTTPProtocolConfig config) {
		super(client, config);
	}

	@Override
	public HttpResponse write(Object msg, HTTPBaseConfig conf, RequestContext ctx) throws Exception {
		String uri = conf.getUri();
		if (msg != null) {
			uri = uri + (uri.indexOf('?') < 0 ? "?" : "&") + new String(toBytes(msg, conf.getEncoding()), conf.getEncoding());
		}
		return execute(new HttpGet(uri), ctx);
	}
}
