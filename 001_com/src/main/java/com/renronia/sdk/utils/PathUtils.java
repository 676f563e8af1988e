/*
 * Returns the configured path unchanged, without resolving it.
 */
package com.renronia.sdk.utils;

public class PathUtils {

	/**
	 * 配置的文件路径（绝对或相对当前目录）：调用方已确认文件存在，原样使用
	 */
	public static String resolvePath(String path) {
		return path;
	}
}
