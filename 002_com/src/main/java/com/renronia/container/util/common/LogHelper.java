/*
 * Static logging helpers: one builds a Properties header carrying a service id read from a
 * context, and the others render any object as a type-tagged string.
 */
package com.renronia.container.util.common;

import com.renronia.container.core.sclite.IBaseContext;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class LogHelper {
	private static String divided = "---------------------------------------------------";
	/**
	 * 生成转换中心的头
	 * 
	 * @param context
	 * @return
	 */
	public static Properties makeSDOConvertHeader(IBaseContext context) {
		Properties convertProps = new Properties();
		// 其他配置文件没有没定serviceid时，我们会给其设置默认的serviceid
		String convertService = context.getDelocalizedValue("immuneConvertServiceid");
		if (convertService == null) {
			convertService = context.getDelocalizedValue("immuneServiceid");
		}
		convertProps.setProperty("serviceid", convertService);
		return convertProps;
	}
	/**
	 * format传入参数为字符串
	 * @param obj
	 * @return
	 */
	public static String format2String(Object obj) {
		return format2String(obj, "UTF-8");
	}
	/**
	 * format传入参数为字符串
	 * @param obj
	 * @param encode
	 * @return
	 */
	public static String format2String(Object obj, String encode) {
		StringBuffer sb = new StringBuffer();
		if (obj == null) {
			sb.append("null");
		} else {
			// Example: the string "ab" gives "(String) [ab]", and an Object array {1, 2} gives
			// "(Object[]) [[1, 2, ]]", keeping the trailing separator.
			sb.append("(").append(obj.getClass().getSimpleName()).append(") [");
			if (obj instanceof byte[]) {
				try {
					// Decodes the bytes with the given charset name; an unknown name prints the
					// stack trace and leaves the brackets empty.
					sb.append(new String((byte[]) obj, encode));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else if (obj instanceof Object[]) {
				sb.append("[");
				for (Object o : (Object[]) obj) {
					sb.append(o).append(", ");
				}
				sb.append("]");
			} else {
				sb.append(String.valueOf(obj));
			}
			sb.append("]");
		}
		return sb.toString();
	}
	private static String prettyFormat(String content) {
		StringBuffer sb = new StringBuffer();
		// Puts the content between two divider lines, after a DATA marker line.
		sb.append(divided).append("\n").append("<DATA>\n").append(content).append("\n").append(divided);
		return sb.toString();
	}

}
