/*
 * Reads and writes one short-connection TCP message using separate read and write policies and
 * encodings. The policies must be set before any call, because both methods read their head
 * length.
 */
package com.renronia.container.protocol.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * TCP 短连接的报文读写，按 StreamPolicy 分帧（见 StreamPolicy）。
 * 写：String 按写编码转为字节，byte[] 原样；加长度头（若有）后写出，再关闭输出流。
 * 读：有长度头时先读长度头再读报文体，否则读到连接关闭为止。
 */
public class TCPDataHandler {
	private String readEncoding;
	private String writeEncoding;
	private StreamPolicy readPolicy;
	private StreamPolicy writePolicy;

	public String getReadEncoding() {
		return readEncoding;
	}

	public void setReadEncoding(String readEncoding) {
		this.readEncoding = readEncoding;
	}

	public String getWriteEncoding() {
		return writeEncoding;
	}

	public void setWriteEncoding(String writeEncoding) {
		this.writeEncoding = writeEncoding;
	}

	public void setReadPolicy(StreamPolicy readPolicy) {
		this.readPolicy = readPolicy;
	}

	public void setWritePolicy(StreamPolicy writePolicy) {
		this.writePolicy = writePolicy;
	}

	public void writeAndShutdown(Socket socket, Object data) throws IOException {
		byte[] bytes = data instanceof String ? ((String) data)
				.getBytes(writeEncoding) : (byte[]) data;
		OutputStream os = socket.getOutputStream();
		if (writePolicy.getHeadLength() > 0) {
			com.renronia.common.TCPDataHandler.writeBylength(os, bytes,
					writePolicy.getHeadLength());
		} else {
			os.write(bytes);
			os.flush();
		}
		// Half-closing the output sends end-of-stream, which a peer reading until close needs in
		// order to finish its read.
		socket.shutdownOutput();
	}

	public byte[] read(Socket socket) throws IOException {
		InputStream is = socket.getInputStream();
		if (readPolicy.getHeadLength() == 0)
			return com.renronia.common.TCPDataHandler.readContent(is);
		byte[] head = com.renronia.common.TCPDataHandler.readBylength(is,
				readPolicy.getHeadLength());
		// The head is decimal ASCII text with spaces trimmed: a 6-byte head "  0123" gives a
		// 123-byte body, while non-digit text throws NumberFormatException.
		return com.renronia.common.TCPDataHandler.readBylength(is,
				Integer.parseInt(new String(head, "US-ASCII").trim()));
	}
}
