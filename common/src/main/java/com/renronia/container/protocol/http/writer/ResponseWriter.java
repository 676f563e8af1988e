/*
 * Converts the reply to bytes (null as empty, byte[] as is, String by the config encoding, other
 * objects serialized), then sets a text/html Content-Type and the exact length before writing.
 */
package com.renronia.container.protocol.http.writer;

import com.renronia.container.protocol.http.HTTPBaseConfig;
import com.renronia.container.protocol.util.PayloadCodec;

import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * 将数据按响应配置写入HttpServletResponse
 */
public class ResponseWriter {

	private HttpServletResponse response;

	public ResponseWriter(HttpServletResponse response) {
		this.response = response;
	}

	public void write(Object obj, HTTPBaseConfig conf) throws Exception {
		byte[] data;
		if (obj == null) {
			data = new byte[0];
		} else if (obj instanceof byte[]) {
			data = (byte[]) obj;
		} else if (obj instanceof String) {
			data = ((String) obj).getBytes(conf.getEncoding());
		} else {
			data = PayloadCodec.serialize(obj);
		}
		response.setContentType("text/html;charset=" + conf.getEncoding());
		// The length counts bytes, not characters: "中" in UTF-8 sets 3. The stream is flushed but
		// left open.
		response.setContentLength(data.length);
		OutputStream out = response.getOutputStream();
		out.write(data);
		out.flush();
	}
}
