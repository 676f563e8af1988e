package com.renronia.sdk.common;

import com.renronia.bean.ConfigBean;
import com.renronia.sdk.exception.ErrorCode;
import com.renronia.sdk.exception.SdkException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is to initialize the properties from configuration
 * and store in the static properties.
 */
public class SdkConfig {
	
	private static Log log = LogFactory.getLog(SdkConfig.class);
	
    /** The server public url or service ip host name or domain */
    public static String publicUrl = "https://open.api.example:12210";
 
    /** The sdk registered application id on the server */
    public static String appId = "";
    
    /** The public key path */
    public static String publicKeyPath = ""; 

    /** The private key password for signing */
    public static String clientPwd = "";
    
    /** The private key path for signing */
    public static String keyPath = "";   
    
    /** The cipher type */
    public static String type = "";   
    
    /** Reserved, not used */
    private static String reserved = null;   
    
    /** Reserved, not used */
    private static String reservedSecond = null;   
    
    /** Reserved, not used */
    private static String reservedThird = null;   
    
    /** The trust store path for SSL transport */
    public static String trustStorePath = null;   
    
    /** The trust store password for SSL transport */
    public static String trustKeyPwd = null;
    
    /** The trust store type for SSL transport */
    public static String trustType = null;   
    
    /** The version information read from Version.info */
    public static String version = null;   
    
    /** The path of communication protocol for client. */
    public static String protocolPath = "";

    /** The valid expiration date of one time encryption key */
    public static String validTerm = "";    
    
    /** The mode of user, M for multi-user */
    private static String multiUserFlag = "";
    
    /** The destination uri */
    public static String destUri = "";
    
    /** The dedicated flag */
    public static String dedicated = "";
    
    /** The hostname for open API */
    public static String hostname = "";
    
    /** The app configs based on multi-user */
    public static Map<String, ConfigBean> appConfigs = new HashMap<String, ConfigBean>();

	/**
	 * Load configuration file.
	 * @param path The path of configuration file.
	 * @throws SdkException 
	 */
	public static void load(String path) throws SdkException {

		Properties prop = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			prop.load(in);
			multiUserFlag = prop.getProperty("MUTI.USER");
			if ("M".equals(multiUserFlag)) {
				loadMultiApps(prop);
			} else {
				appId = prop.getProperty("APP_ID");
				keyPath = prop.getProperty("KEYPATH");
				clientPwd = prop.getProperty("CLIENT_PWD");
			}
			publicKeyPath = prop.getProperty("PUBLIC_KEY_PATH");
			type = prop.getProperty("TYPE");
			
			publicUrl = prop.getProperty("PUBLIC_URL");			
			
			trustStorePath = prop.getProperty("TRUST_STORE_PATH");
			trustKeyPwd = prop.getProperty("TRUST_KEYPWD");
			trustType = prop.getProperty("TRUST_TYPE");
			// TODO Not used now
			prop.getProperty("PUBLIC_STORE_PATH");
			prop.getProperty("PUBLIC_KEYPWD");
			prop.getProperty("PUBLIC_TYPE");
			protocolPath = prop.getProperty("PROTOCOL_PATH");
			validTerm = prop.getProperty("VALID_TERM");	
			destUri = prop.getProperty("DESTURI");
			dedicated = prop.getProperty("DEDICATED");
			hostname = prop.getProperty("HOSTNAME");
			in.close();
		} catch (FileNotFoundException e) {
        	log.error("properties文件找不到", e);
			throw new SdkException(ErrorCode.INITIALIZE_PROPERTIES_ERROR);
		} catch (IOException e) {
        	log.error("properties文件读取失败", e);
			throw new SdkException(ErrorCode.INITIALIZE_PROPERTIES_READ_ERROR);
		}
		
	}
	
	/**
	 * Load version information.
	 * @throws SdkException 
	 */
	public static void loadVersion() throws SdkException {
		InputStream fis = null;	
		fis = SdkConfig.class.getResourceAsStream("/Version.info");
		try {
			byte[] bytes = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len = -1;
			while ((len = fis.read(bytes)) != -1) {
				baos.write(bytes, 0, len);
			}
			version = baos.toString();
		} catch (FileNotFoundException e) {
        	log.error("properties文件找不到", e);
			throw new SdkException(ErrorCode.INITIALIZE_PROPERTIES_ERROR);
		} catch (IOException e) {
        	log.error("properties文件读取失败", e);
			throw new SdkException(ErrorCode.INITIALIZE_PROPERTIES_READ_ERROR);
		}
	}

	/**
 	* Load configuration from Properties.
     * @param prop The Properties of configuration
     */
	private static void loadMultiApps(Properties prop) {
		Set set = prop.keySet();
		Iterator iterator = set.iterator();
		for (; iterator.hasNext();) {
			// APP_ID.<id>=<appId>
			Object key = iterator.next();
			try {
				if (key.toString().indexOf("APP_ID.") != -1) {
					String id = key.toString().replaceAll("APP_ID.", "");
					String path = prop.get("KEYPATH." + id).toString();
					String pwd = prop.get("CLIENT_PWD." + id).toString();
					String appid = prop.get(key).toString();				
					ConfigBean conf = new ConfigBean(id,appid,path, pwd);
					appConfigs.put(id, conf);
				}
			} catch (Exception e) {
				log.error("加载配置文件出错："
						+ key.toString().replaceAll("APP_ID.", "")
						+ "的配置不正确", e);
				throw new SdkException(ErrorCode.PROP_LOAD_ERROR);
			}
		}

		if (appConfigs.size() == 0) {
			log.error("未加载到APP_ID.*,请检查key是否正确");
		}
	}	
	
}
