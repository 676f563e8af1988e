/*
 * Runnable that writes one message to a long-lived channel as a single length-prefixed frame.
 */
package com.renronia.container.protocol.imp;

import com.renronia.container.util.common.LogHelper;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 长连接写任务：把数据（byte[] 或 String）写成 四字节长度（大端）+ 数据内容，
 * 即 ClientKeyObj 拆包时读的格式。
 */
public class ClientHandle implements Runnable {
	private static final Log log = LogFactory.getLog(ClientHandle.class);

	private SocketChannel channel;

	private Object data;

	public ClientHandle(SocketChannel channel, Object data) {
		this.channel = channel;
		this.data = data;
	}

	public void run() {
		try {
			byte[] bytes = null;
			if (data instanceof byte[])
				bytes = (byte[]) data;
			else if (data instanceof String)
				bytes = ((String) data).getBytes();
			if (bytes != null && bytes.length != 0) {
				if (log.isDebugEnabled())
					log.debug(LogHelper.format2String(bytes));
				// ByteBuffer is big-endian by default: "abc" becomes the 7 bytes 00 00 00 03 61 62
				// 63.
				ByteBuffer buffer = ByteBuffer.allocate(bytes.length + 4);
				buffer.putInt(bytes.length);
				buffer.put(bytes);
				buffer.flip();
				// Locking the channel keeps frames from concurrent tasks from interleaving, and
				// the loop covers partial writes.
				synchronized (channel) {
					while (buffer.hasRemaining()) {
						channel.write(buffer);
					}
				}
			} else {
				log.info("客户端发送的数据为空");
			}
		} catch (Exception e) {
			log.error("客户端发送数据失败：[" + e.getMessage() + "]", e);
		}
	}
}
