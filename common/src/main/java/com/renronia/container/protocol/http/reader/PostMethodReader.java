/*
 * Reads the POST body bytes and logs them decoded with the config's encoding. It returns what
 * toAction builds from those bytes, the config's action and the same encoding.
 */
package com.renronia.container.protocol.http.reader;

import com.renronia.container.protocol.http.HTTPBaseConfig;
import com.renronia.container.protocol.http.server.BufferServletRequest;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * 接收POST方法消息
 */
public class PostMethodReader extends RequestReader {
	private static Logger LOG = Logger.getLogger(PostMethodReader.class);

	public PostMethodReader(BufferServletRequest request) {
		super(request);
	}

	@Override
	public Object read(HTTPBaseConfig config) throws IOException {
		if (LOG.isDebugEnabled())
			LOG.debug("Invoke PostMethodReader now...");
		byte[] result = readContent();
		// Decoding here only feeds the log. An unsupported encoding name throws
		// UnsupportedEncodingException, an IOException, before toAction runs.
		LOG.info("Current received message is ["+ new String(result, config.getEncoding())+"]");
		if (LOG.isDebugEnabled())
			LOG.debug("Invoke PostMethodReader end.");
		return toAction(result, config.getAction(), config.getEncoding());
	}
}
