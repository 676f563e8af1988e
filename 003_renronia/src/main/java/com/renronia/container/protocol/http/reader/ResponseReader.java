/*
 * Reads an Apache HttpResponse body into bytes and converts it with AbstractHttpReader.toAction,
 * using the action and encoding of the HTTPBaseConfig given to read. The body is read before the
 * status is checked, so an error response is still drained. A status of 400 or above then raises
 * IOException carrying the code and reason phrase.
 */
package com.renronia.container.protocol.http.reader;

import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.http.HTTPBaseConfig;
import com.renronia.container.protocol.http.HTTPProtocolConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

public class ResponseReader extends AbstractHttpReader {
	private static Logger LOG = Logger.getLogger(ResponseReader.class);
	private HttpResponse response;
	private RequestContext context;
	private HTTPProtocolConfig conf;

	public ResponseReader(HttpResponse response) {
		this.response = response;
	}

	public ResponseReader(HttpResponse response, RequestContext ctx,
			HTTPProtocolConfig conf) {
		this.response = response;
		this.context = ctx;
		this.conf = conf;
	}

	public HttpResponse getResponse() {
		return response;
	}

	public Object read(HTTPBaseConfig config) throws Exception {
		byte[] content = null;
		HttpEntity entity = getResponse().getEntity();
		// an unknown length (-1) is read to the end of the stream like a chunked body
		if (entity == null) {
			// With no entity, toAction gets zero bytes; action 2, for example, yields an empty
			// string.
			content = new byte[0];
		} else if (entity.isChunked() || entity.getContentLength() < 0) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			InputStream input = entity.getContent();
			byte[] readBuff = new byte[2048];
			int n;
			while ((n = input.read(readBuff)) != -1) {
				output.write(readBuff, 0, n);
			}
			// Consuming the entity closes its content stream once it has been read to the end.
			entity.consumeContent();
			content = output.toByteArray();
		} else {
			// A known length is read exactly with readFully: a Content-Length of 512 gives a
			// 512-byte buffer, and a shorter body throws EOFException.
			content = readByLength(entity.getContent(), Long.valueOf(
					entity.getContentLength()).intValue());
		}
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode >= 400) {
			String message = "Http client post failed, "
					+ response.getStatusLine().getStatusCode() + ". "
					+ response.getStatusLine().getReasonPhrase();
			// Client and server errors raise the same IOException with the same message.
			if (statusCode < 500) {
				throw new IOException(message);
			} else {
				throw new IOException(message);
			}

		}
		// Statuses below 400, 3xx included, reach the conversion.
		return toAction(content, config.getAction(), config.getEncoding());
	}
}
