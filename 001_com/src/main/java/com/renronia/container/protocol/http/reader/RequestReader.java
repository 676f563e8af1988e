package com.renronia.container.protocol.http.reader;

import com.renronia.container.protocol.http.server.BufferServletRequest;

import java.io.DataInputStream;

public abstract class RequestReader extends AbstractHttpReader implements HttpReader {

	protected BufferServletRequest request;

	public RequestReader(BufferServletRequest request) {
		this.request = request;
	}

	public BufferServletRequest getRequest() {
		return request;
	}

	protected byte[] readContent() {
		DataInputStream dis = null;
		byte[] fully = new byte[0];
		try {
			dis = new DataInputStream(getRequest().getInputStream());
			if (getRequest().getContentLength() > 0) {
				fully = readByLength(dis, getRequest().getContentLength());
			} else if (getRequest().getHeader("Transfer-Encoding").equalsIgnoreCase("chunked")) {
				fully = readByChunked(dis);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fully;
	}
}
