/*
 * Sends a message as a POST body held fully in memory; the address, headers and cookies are
 * handled by the base writer.
 */
package com.renronia.container.protocol.http.writer;

import com.renronia.container.core.sclite.IBaseContext;
import com.renronia.container.protocol.http.HTTPBaseConfig;
import com.renronia.container.protocol.http.HTTPProtocolConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * 以POST方法发送消息（非分块）
 */
public class PostMethodWriter extends HttpRequestWriter {

	private static final Log log = LogFactory.getLog(PostMethodWriter.class);

	public PostMethodWriter(HttpClient client, HTTPProtocolConfig config) {
		super(client, config);
	}

	public HttpResponse write(Object msg, HTTPBaseConfig conf, IBaseContext context) throws Exception {
		HttpPost post = new HttpPost(getUri(conf, context));
		// A null message is only logged; the POST still goes out with no entity, so the server
		// gets an empty body.
		if (msg == null) {
			log.error("Current message is null, will be write empty message to remote server.");
		} else {
			// ByteArrayEntity has a fixed Content-Length, which keeps the body from being sent
			// chunked.
			post.setEntity(new ByteArrayEntity(toBytes(msg, conf.getEncoding())));
		}
		return execute(post, conf, context);
	}
}
