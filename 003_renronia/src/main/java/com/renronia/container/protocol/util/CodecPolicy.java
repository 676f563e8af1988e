package com.renronia.container.protocol.util;

/**
 * TCP 短连接的分帧策略，取自 ProtocolConfig 的 readPolicy / writePolicy。
 * <p>
 * 策略字符串是长度头的位数 N，例如 "8"：报文 = N 位十进制 ASCII 长度（左补 0）+ 报文体
 * （与 002 common.TCPDataHandler.writeBylength 的格式相同，002 的 StreamPolicy 用同样的字符串）。
 * 空串、null 或 "0" 表示没有长度头：写完报文体后关闭输出流，读时一直读到对方关闭连接。
 */
public class CodecPolicy {
	private int headLength = 0;

	public CodecPolicy(String policy) {
		// Null or blank keeps 0 (no head). A non-numeric policy throws NumberFormatException.
		if (policy != null && policy.trim().length() > 0)
			headLength = Integer.parseInt(policy.trim());
	}

	/**
	 * @return 长度头的位数，0 表示没有长度头
	 */
	public int getHeadLength() {
		return headLength;
	}
}
