/*
 * Turns an HTTP client response into an action object by reading the entity body fully into bytes,
 * rejecting error statuses, then passing the bytes to the inherited toAction with the action and
 * encoding of the config given to read. The context and conf fields are stored, but read uses its
 * own config parameter instead.
 */
package com.renronia.container.protocol.http.reader;

import com.renronia.container.core.sclite.CachedConnection;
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
	private CachedConnection context;
	private HTTPProtocolConfig conf;

	public ResponseReader(HttpResponse response) {
		this.response = response;
	}
	
	public ResponseReader(HttpResponse response, CachedConnection context, HTTPProtocolConfig conf) {
		this.response = response;
		this.context = context;
		this.conf = conf;
	}

	public HttpResponse getResponse() {
		return response;
	}

	public Object read(HTTPBaseConfig conf) throws IOException {

		byte[] fully = null;
		InputStream is = null;
		ByteArrayOutputStream bos = null;

		try {
			HttpEntity entity = getResponse().getEntity();

			// Chunked bodies have no usable length, so they are copied in 2048-byte blocks until
			// read returns -1.
			if (entity.isChunked()) {
				bos = new ByteArrayOutputStream();
				is = entity.getContent();
				byte[] buff = new byte[2048];
				int readed;
				while ((readed = is.read(buff)) != -1) {
					bos.write(buff, 0, readed);
				}
				entity.consumeContent();
				fully = bos.toByteArray();
			} else {
				// The declared Content-Length, narrowed to int, is passed to readByLength.
				fully = readByLength(entity.getContent(),
						Long.valueOf(entity.getContentLength()).intValue());
			}

			// The body is drained before the status check, so any code of 400 or above throws an
			// IOException carrying the code and reason phrase.
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode >= 400) {
				String errorMsg = "Http client post failed, "
						+ response.getStatusLine().getStatusCode() + ". " +
						response.getStatusLine().getReasonPhrase();

				if (statusCode < 500) {
					throw new IOException(errorMsg);
				} else {
					throw new IOException(errorMsg);
				}
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether reading succeeded or threw; close failures are only printed.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return this.toAction(fully, conf.getAction(), conf.getEncoding());
	}

}
