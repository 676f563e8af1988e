/*
 * Sends the message as the body of a POST to the address in the per-call config.
 */
package com.renronia.container.protocol.http.writer;

import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.http.HTTPBaseConfig;
import com.renronia.container.protocol.http.HTTPProtocolConfig;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * 以POST方法发送报文，报文为请求体
 */
public class PostMethodWriter extends HttpRequestWriter {

	public PostMethodWriter(HttpClient client, HTTPProtocolConfig config) {
		super(client, config);
	}

	@Override
	public HttpResponse write(Object msg, HTTPBaseConfig conf, RequestContext ctx) throws Exception {
		HttpPost post = new HttpPost(conf.getUri());
		// A null message sends a POST with no entity; strings use the config encoding, and other
		// objects go through the serialization in toBytes.
		if (msg != null) {
			post.setEntity(new ByteArrayEntity(toBytes(msg, conf.getEncoding())));
		}
		return execute(post, ctx);
	}
}
