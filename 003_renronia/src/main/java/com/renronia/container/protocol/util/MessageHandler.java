/*
 * Both policies must be set through the setters before use, or read and write throw
 * NullPointerException; the handler keeps no per-socket state, so one instance can serve many
 * sockets.
 */
package com.renronia.container.protocol.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import com.renronia.common.StreamUtils;

/**
 * TCP 短连接的报文读写，按 CodecPolicy 分帧（见 CodecPolicy）。
 * 写：String 按写编码转为字节，byte[] 原样；有长度头时写长度头 + 报文体，
 * 没有长度头时写报文体后关闭输出流。
 * 读：有长度头时先读长度头再读报文体，否则读到连接关闭为止。
 */
public class MessageHandler {
	private String readEncoding;
	private String writeEncoding;
	private CodecPolicy readPolicy;
	private CodecPolicy writePolicy;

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

	public void setReadPolicy(CodecPolicy readPolicy) {
		this.readPolicy = readPolicy;
	}

	public void setWritePolicy(CodecPolicy writePolicy) {
		this.writePolicy = writePolicy;
	}

	public void write(Socket socket, Object data) throws IOException {
		// Anything other than a String or byte[] fails here with ClassCastException.
		byte[] bytes = data instanceof String ? ((String) data)
				.getBytes(writeEncoding) : (byte[]) data;
		OutputStream os = socket.getOutputStream();
		if (writePolicy.getHeadLength() > 0) {
			StreamUtils.write(os, bytes, writePolicy.getHeadLength());
		} else {
			os.write(bytes);
			os.flush();
			// Half-closing the output lets the peer read to end of stream while this side can
			// still read its reply.
			socket.shutdownOutput();
		}
	}

	public byte[] read(Socket socket) throws IOException {
		InputStream is = socket.getInputStream();
		if (readPolicy.getHeadLength() == 0)
			return StreamUtils.readContent(is);
		byte[] head = StreamUtils.read(is, readPolicy.getHeadLength());
		// The head is ASCII decimal, trimmed; e.g. head length 4 and head "0012" read a 12-byte
		// body, while a non-numeric head throws NumberFormatException.
		return StreamUtils.read(is,
				Integer.parseInt(new String(head, "US-ASCII").trim()));
	}
}
