/*
 * Blocking stream helpers for length-headed frames: write puts the decimal length head from
 * ByteUtil before the body, read fills an exact byte count, and readContent collects everything
 * until end of stream.
 */
package com.renronia.common;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.renronia.container.util.common.ByteUtil;

/**
 * 流读写工具：定长头写、定长读、读到流结束。
 * 长度头为 headLen 位十进制 ASCII 数字（左补 0），其后是报文体。
 */
public final class StreamUtils {

	private StreamUtils() {
	}

	/**
	 * 写出 headLen 位长度头 + 报文体，然后 flush
	 */
	public static void write(OutputStream out, byte[] bytes, int headLen)
			throws IOException {
		out.write(ByteUtil.toLengthBytes(bytes.length, headLen));
		out.write(bytes);
		out.flush();
	}

	/**
	 * 读出 length 个字节，流提前结束时抛出 EOFException
	 */
	public static byte[] read(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		int offset = 0;
		while (offset < length) {
			// A single read may return fewer bytes than asked, so the loop advances by each count;
			// -1 before length bytes means the peer closed mid-frame.
			int count = in.read(data, offset, length - offset);
			if (count == -1) {
				throw new EOFException("expected " + length + " bytes, got " + offset);
			}
			offset += count;
		}
		return data;
	}

	/**
	 * 一直读到流结束
	 */
	public static byte[] readContent(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = in.read(buffer)) != -1) {
			baos.write(buffer, 0, count);
		}
		return baos.toByteArray();
	}
}
