/*
 * Keeps one shared Properties set for the API, filled by load from conf/api_core.properties under
 * a root directory.
 */
package com.renronia.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * API配置：根目录下 conf/api_core.properties（esb.api.id 等）
 */
public class ApiConfig {

	private static final ApiConfig instance = new ApiConfig();

	public Properties properties = new Properties();

	private ApiConfig() {
	}

	public static ApiConfig getInstance() {
		return instance;
	}

	public void load(String rootPath) throws Exception {
		InputStream in = new FileInputStream(rootPath + File.separator + "conf" + File.separator + "api_core.properties");
		try {
			// Properties.load(InputStream) reads the file as ISO-8859-1 and keeps earlier entries,
			// so repeated loads merge, with later values winning.
			properties.load(in);
		} finally {
			in.close();
		}
	}
}
