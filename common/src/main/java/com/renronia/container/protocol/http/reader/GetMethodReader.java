/*
 * Returns the request's query string as the received message, or null when it is missing or empty,
 * logging it at info level. The config argument is never read, unlike the POST reader's.
 */
package com.renronia.container.protocol.http.reader;

import com.renronia.container.protocol.http.HTTPBaseConfig;
import com.renronia.container.protocol.http.server.BufferServletRequest;

import java.io.IOException;

import org.apache.log4j.Logger;

public class GetMethodReader extends RequestReader {
	private static Logger LOG = Logger.getLogger(GetMethodReader.class);

	public GetMethodReader(BufferServletRequest request) {
		super(request);
	}

	@Override
	public Object read(HTTPBaseConfig config) throws IOException {
		if (LOG.isDebugEnabled())
			LOG.debug("Invoke GetMethodReader now...");
		Object result = null;
		if (null != request.getQueryString()
				&& !"".equals(request.getQueryString())) {
			// No decoding is done here, so GET /x?a=1&b=2 yields the raw String "a=1&b=2".
			result = request.getQueryString();
			LOG.info("Current received message is ["+request.getQueryString()+"]");
		}
		if (LOG.isDebugEnabled())
			LOG.debug("Invoke GetMethodReader end.");
		return result;
	}
}
