/*
 * Base for readers that take the message body from a buffered servlet request.
 */
package com.renronia.container.protocol.http.reader;

import com.renronia.container.protocol.http.server.BufferServletRequest;

import java.io.IOException;

public abstract class RequestReader extends AbstractHttpReader implements HttpReader {
	protected BufferServletRequest request;

	public RequestReader(BufferServletRequest request) {
		this.request = request;
	}

	public BufferServletRequest getRequest() {
		return request;
	}

	protected byte[] readContent() throws IOException {
		byte[] result = new byte[0];
		// A positive Content-Length reads exactly that many bytes; without one, only chunked
		// bodies are read whole, and anything else yields an empty array. Because the request is
		// buffered, this can run again without losing the body.
		if (getRequest().getContentLength() > 0) {
			result = readByLength(getRequest().getInputStream(), getRequest()
					.getContentLength());
		} else if ("chunked".equalsIgnoreCase(getRequest().getHeader("Transfer-Encoding"))) {
			result = getRequest().getInputStream().readAllBytes();
		}
		return result;
	}
}
