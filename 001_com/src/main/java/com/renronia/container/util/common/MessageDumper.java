/*
 * Formats any object for logging; e.g. the bytes of "ab" give "(byte[]) [ab]" and the String "x"
 * gives "(String) [x]".
 */
package com.renronia.container.util.common;

import java.nio.charset.StandardCharsets;

public class MessageDumper {

	/**
	 * 对象的日志文本：(类名) [内容]，字节数组按UTF-8解码
	 */
	public static String dump(Object obj) {
		if (obj == null)
			return "null";
		String content = obj instanceof byte[] ? new String((byte[]) obj, StandardCharsets.UTF_8) : String.valueOf(obj);
		return "(" + obj.getClass().getSimpleName() + ") [" + content + "]";
	}
}
