/*
 * Static table from transfer error codes to Chinese descriptions, filled once in the static
 * initializer and only read afterwards.
 */
package com.renribex.esb.ftp.server.error;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件传输错误码及其说明
 */
public class FtpErrCode {

	/**
	 * Keys mix the success code "000000", EFS-prefixed codes and three-digit codes, all matched as
	 * exact strings.
	 */
	private static final Map<String, String> codes = new HashMap<String, String>();

	static {
		codes.put("000000", "成功");
		codes.put("EFS0005", "连接文件服务器或解析报文头错误");
		codes.put("EFS0006", "关闭流错误");
		codes.put("EFS0013", "文件上传错误");
		codes.put("EFS0014", "文件下载或写文件内容错误");
		codes.put("EFS0016", "文件MD5校验失败");
		codes.put("EFS0017", "文件内容加解密错误");
		codes.put("EFS0019", "读取数据流错误");
		codes.put("EFS0051", "用户认证失败");
		codes.put("EFS0052", "token认证失败");
		codes.put("EFS0053", "用户id或者token为空");
		codes.put("EFS0054", "workId没有对应的应用配置");
		codes.put("EFS0065", "XML报文头格式错误");
		codes.put("EFS0068", "请求数据长度过长(大于1M)");
		codes.put("205", "请求系统关闭连接");
		codes.put("206", "客户端通知停止");
		codes.put("207", "服务端通知停止");
	}

	/**
	 * 取错误码对应的说明
	 *
	 * @param code 错误码
	 * @return 说明，未知的错误码返回"未知错误[code]"
	 */
	public static String getCodeMsg(String code) {
		String msg = codes.get(code);
		// Unknown codes are echoed, e.g. "EFS9999" gives "未知错误[EFS9999]", and null gives
		// "未知错误[null]".
		return msg == null ? "未知错误[" + code + "]" : msg;
	}
}
