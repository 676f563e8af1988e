/*
 * Text helpers. One renders any object as "(SimpleName) [content]", decoding byte arrays with a
 * charset and listing array elements. Another wraps a packet between separator lines. A third
 * builds a Properties holding a service id taken from request variables.
 */
package com.renronia.container.util.common;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import com.renronia.container.core.sclite.RequestContext;

/*
 * 报文及对象的格式化输出工具
 */

public final class MessageFormatter {
	
	/*
	 * 报文分隔线
	 */
	private static String SEPARATOR_LINE = "---------------------------------------------------";

	/**
	 * 优先读取转换服务ID，未配置时读取服务ID，生成转换属性
	 * @param rc
	 * @return
	 */
	private static Properties buildConvertProps(RequestContext rc) {
		Properties props = new Properties();
		String cfgServiceid = rc.getVar("immuneConvertServiceid");
		// The convert-specific id wins when present. If neither variable is set, the returned
		// Properties is empty.
		cfgServiceid = cfgServiceid != null ? cfgServiceid : rc.getVar("immuneServiceid");
		if (cfgServiceid != null) {
			props.setProperty("serviceid", cfgServiceid);
		}
		return props;
	}
	
	/*
	 * 以UTF-8格式化对象文本
	 */
	public static String dump(Object obj) {
		return dumpObject(obj, "UTF-8");
	}
	
	/**
	 * 方法返回一个格式化的对象文本
	 * 支持字节数组和对象数组
	 * @param obj
	 * @param charset 字节数组解码所用的字符集
	 * @return
	 */
	private static String dumpObject(Object obj, String charset) {
		StringBuffer sb = new StringBuffer();
		if (obj == null)
			sb.append("null");
		else {
			sb.append("(")
				.append(obj.getClass().getSimpleName()).append(") [");
			// For example, the bytes of "hi" give "(byte[]) [hi]". If the charset is not
			// supported, the trace is printed and the brackets stay empty.
			if (obj instanceof byte[]) {
				try {
					sb.append(new String((byte[])obj, charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else if (obj instanceof Object[]) {
				// Each element is followed by ", ", so new Object[]{1, 2} renders as "(Object[])
				// [[1, 2, ]]".
				sb.append("[");
				for (Object val: (Object[])obj) {
					sb.append(val).append(", ");
				}
				sb.append("]");
			}
			else
				sb.append(String.valueOf(obj));
			sb.append("]");
		}
		return sb.toString();
	}
	
	/*
	 * 用分隔线包裹报文内容
	 */
	private static String wrapData(String packet) {
		StringBuffer buf = new StringBuffer();
		buf.append(SEPARATOR_LINE)
			.append("\n<DATA>\n")
			.append(packet)
			.append("\n")
			.append(SEPARATOR_LINE);
		return buf.toString();
	}

}
