/*
 * Writes a ready-built frame to a stream unchanged and flushes it so the bytes leave at once.
 */
package com.renronia.common;

import java.io.IOException;
import java.io.OutputStream;

public class FrameSender {

	/**
	 * 向对端写出一帧：data已是整帧（前headLen字节为十进制长度头，其后为报文体），原样写出并刷新
	 */
	public static void send(OutputStream out, byte[] data, int headLen) throws IOException {
		out.write(data);
		out.flush();
	}
}
