/*
 * Builds fixed-width ASCII decimal length headers for framed messages.
 */
package com.renronia.container.util.common;

/*
 * 字节工具：长度报文头
 */
public final class ByteUtil {

	/*
	 * 以ASCII十进制表示长度，左补'0'至maxLengthDigit位
	 */
	public static byte[] toLengthBytes(int length, int maxLengthDigit) {
		StringBuilder sb = new StringBuilder(String.valueOf(length));
		// E.g. 42 with 6 digits gives "000042"; 1234567 stays seven digits and is never truncated.
		while (sb.length() < maxLengthDigit) {
			sb.insert(0, '0');
		}
		return sb.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}
}
