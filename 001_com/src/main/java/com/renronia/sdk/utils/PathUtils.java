package com.renronia.sdk.utils;

import java.io.File;
import java.net.URL;

public class PathUtils {

	/**
	 * 配置的文件路径：存在的文件原样返回（绝对或相对当前目录），否则在类路径中查找
	 */
	public static String resolvePath(String path) {
		if (new File(path).exists()) {
			return path;
		}
		URL url = PathUtils.class.getClassLoader().getResource(path);
		return url != null ? url.getFile() : path;
	}
}
