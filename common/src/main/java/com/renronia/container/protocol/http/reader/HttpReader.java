/*
 * Common contract for reading a received HTTP message under an HTTPBaseConfig.
 */
package com.renronia.container.protocol.http.reader;

import com.renronia.container.protocol.http.HTTPBaseConfig;

import java.io.IOException;

public interface HttpReader {
	public Object read(HTTPBaseConfig config) throws IOException;
}
