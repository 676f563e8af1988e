/*
 * Holds FTP client settings (url, uid, password) loaded from a properties file and builds an
 * FtpConnector from the url. loadConf reads a given file or, failing that, the classpath resource
 * /Config.properties; loadSysConf reads config.properties from the directory of a given path. Both
 * read the keys url, uid and passwd. A passwd carrying the "${3DES}" prefix is decrypted with
 * ScrtUtil; any other value is kept as given, and the file is rewritten through saveConf with the
 * encrypted, prefixed form. I/O errors are logged, not thrown.
 */
package com.renribex.esb.ftp.client.https;

import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.scrt.ScrtUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FtpClientConfig {
	private static Log log = LogFactory.getLog(FtpClientConfig.class);
    public static final String COMMON = "COMMON";
	public static final String ESB_CORE = "ESB_CORE";
	public static final String ESB_INTERNET  = "ESB_INTERNET";


	private static final String  configFileName = "config.properties";

	

	private String url = null;

	private String uid = "esb";

	private String filepwd = "esb";

	public String getUid() {
		return uid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getFilepwd() {
		return filepwd;
	}

	public void setFilepwd(String filepwd) {
		this.filepwd = filepwd;
	}

	/**
	 * Each call builds a new connector from the current url, which stays null until a load sets
	 * it.
	 */
	public FtpConnector getConnector() throws FtpException {
		return new FtpConnector(url);
	}

	public void loadConf(String file) {

		Properties tmpsysProp = new Properties();
		InputStream  input = null ; 
		try {
			// A null path or a missing file makes it fall back to the classpath resource.
			if (file == null || !new File(file).exists()) {
				if (log.isDebugEnabled()) {
					log.debug("文件[" + file + "]不存在,尝试通过当前类加载器加载配置信息...");
				}
				file = FtpClientConfig.class.getResource("/Config.properties").getFile();
				// The resource URL's path encodes spaces as "%20"; decoding them gives a file path
				// that saveConf can write back to.
				file = file.replace("%20", " ");
				if (file != null) {
					input = FtpClientConfig.class.getResourceAsStream("/Config.properties");
				}
			} else {
				input = new FileInputStream(file);
			}

			tmpsysProp.load(input);
			String url = tmpsysProp.getProperty("url");
			setUrl(url);

			String ur = tmpsysProp.getProperty("uid");
			// getProperty returns null for an absent key, so a missing uid clears the field.
			setUid(ur);
			
			String pw = tmpsysProp.getProperty("passwd");
			// The prefix is seven characters long: "${3DES}abc" becomes "abc", which decryptEsb
			// then turns back into the password.
			if(pw.startsWith("${3DES}")){
				pw = pw.substring(7);
				pw = ScrtUtil.decryptEsb(pw);
				setFilepwd(pw);
			}else{
				// The plain value is kept in memory while the file gets the prefixed ciphertext,
				// so the next load takes the decrypt branch.
				setFilepwd(pw);
				pw = ScrtUtil.encryptEsb(pw);
				pw = "${3DES}"+pw;
				tmpsysProp.setProperty("passwd", pw);
				saveConf(tmpsysProp,file);
			}
			

		} catch (IOException e) {
			// Only IOException is caught, and fields set before the failure keep their new values.
			if (log.isErrorEnabled()) {
				log.error("文件[" + file + "]加载失败：", e);
			}
		}finally{
			if (input != null){
				try {
					input.close();
				} catch (Exception e) {					
					e.printStackTrace();
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("配置文件[" + file + "]加载成功!");
		}
	}
	
	
	public void loadSysConf(String sysname, String path) {

		Properties tmpsysProp = new Properties();
		InputStream  input = null ; 
		try {
			// A null or empty sysname returns without reading any file.
			if(sysname == null || sysname.equals("")){
				if (log.isDebugEnabled()) {
					log.debug("["+sysname+"]系统的FTP配置文件不存在...");
				}
				return ;
			}else{
				File sdkConfigPath = new File(path) ;
				if(!sdkConfigPath.exists()){
					// A missing path raises an IOException that the catch below logs.
					throw new IOException() ;
				}
				// The file name is swapped for config.properties in the same directory, for
				// example "/opt/sdk/a.xml" becomes "/opt/sdk/config.properties". path is
				// reassigned so that saveConf and the logs use it.
				path = sdkConfigPath.getParent()+File.separator+configFileName ;
				File file = new File(path) ;
				input = new FileInputStream(file);
			}
			tmpsysProp.load(input);
			String url = tmpsysProp.getProperty("url");
			setUrl(url);

			String ur = tmpsysProp.getProperty("uid");
			setUid(ur);
			
			String pw = tmpsysProp.getProperty("passwd");
			if(pw.startsWith("${3DES}")){
				pw = pw.substring(7);
				pw = ScrtUtil.decryptEsb(pw);
				setFilepwd(pw);
			}else{
				setFilepwd(pw);
				pw = ScrtUtil.encryptEsb(pw);
				pw = "${3DES}"+pw;
				tmpsysProp.setProperty("passwd", pw);
				saveConf(tmpsysProp,path);
			}
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("文件[" + path + "]加载失败：", e);
			}
		}finally{
			if (input != null){
				try {
					input.close();
				} catch (Exception e) {					
					e.printStackTrace();
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("配置文件[" + path + "]加载成功!");
		}
	}

	/**
	 * Overwrites the whole file with prop, including the header "ESBFileClientConfig"; a failure
	 * is logged and not thrown.
	 */
	public static void saveConf(Properties prop, String file) {
		FileOutputStream fos = null ; 
		if (log.isDebugEnabled()) {
			log.debug("保存配置到文件:" + file);
		}
		
		try {
			fos = new FileOutputStream(file) ; 
			prop.store(fos, "ESBFileClientConfig");
			
		} catch (Exception ex) {
			log.error("配置文件保存失败！", ex);
		}finally{
			if(fos != null){
				try {
					fos.close();
				} catch (IOException ex) {
					log.error("关闭流异常！", ex);
				}
			}
		}
		
	}


}
