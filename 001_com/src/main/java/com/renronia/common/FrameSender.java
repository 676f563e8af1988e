package com.renronia.common;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FrameSender {

	private static Log log = LogFactory.getLog(FrameSender.class);

	/**
	 * 向对端写出一帧：data已是整帧（前headLen字节为十进制长度头，其后为报文体），原样写出并刷新
	 */
	public static void send(OutputStream out, byte[] data, int headLen) throws IOException {
		if (log.isDebugEnabled())
			log.debug("Send frame, head [" + new String(data, 0, headLen) + "], length " + data.length);
		out.write(data);
		out.flush();
	}
}
