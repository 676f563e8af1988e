/*
 * Blank check: null, "" and "  " all count as null.
 */
package com.renronia.sdk.utils;

public class StringUtil {

	/**
	 * null、空串或只含空白时为true
	 */
	public static boolean isNull(String src) {
		return src == null || src.trim().length() == 0;
	}
}
