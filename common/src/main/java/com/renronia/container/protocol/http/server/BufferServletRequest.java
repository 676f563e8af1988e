/*
 * The first getInputStream call drains the wrapped request's stream into memory; every later call
 * returns a fresh stream over those bytes from the start, so several readers each see the whole
 * body.
 */
package com.renronia.container.protocol.http.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 缓存请求体的HttpServletRequest，请求体可以多次读取
 */
public class BufferServletRequest extends HttpServletRequestWrapper {

	private byte[] body;

	public BufferServletRequest(HttpServletRequest request) {
		super(request);
	}

	@Override
	public HttpServletRequest getRequest() {
		return (HttpServletRequest) super.getRequest();
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		if (body == null) {
			body = super.getInputStream().readAllBytes();
		}
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream() {
			@Override
			public int read() throws IOException {
				return in.read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Bulk reads go straight to the array stream instead of the byte-by-byte default.
				return in.read(b, off, len);
			}

			@Override
			public boolean isFinished() {
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				// The data is already in memory, so reads never block; asynchronous read listeners
				// are refused.
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
				throw new UnsupportedOperationException();
			}
		};
	}
}
