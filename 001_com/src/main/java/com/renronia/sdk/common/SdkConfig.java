package com.renronia.sdk.common;

import com.renronia.sdk.exception.ErrorCode;
import com.renronia.sdk.exception.SdkException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 开发者参数设置
 */
public class SdkConfig {
    /** 日志 */
    private static Log LOG = LogFactory.getLog(SdkConfig.class);
    
    /** 业务服务请求URL */
    public static String publicUrl = "https://gateway.example:12210";
    
    /** 应用ID */
    public static String appId = "";
    
    /** 服务公钥 */
    public static String publicKeyPath = "";
    
    /** 客户端密码库 */
    public static String clientPassword = null;
    
    /** 私钥路径 */
    public static String keyPath = "";
    
    /** 类型 */
    public static String type = "";
    
    /** 保留 */
    @SuppressWarnings("unused")
	private static String reserved1;

    /** 保留 */
    @SuppressWarnings("unused")
	private static String reserved2;
    
    /** 保留 */
    @SuppressWarnings("unused")
	private static String reserved3;
    
    /** 服务器证书路径 */
    public static String trustStorePath = null;
    
    /** 服务器证书密码库 */
    public static String trustKeyPassword = null;
    
    /** 服务器证书类型 */
    public static String trustType = null;
    
    /** 版本信息  */
    public static String version = null;
    
    /** 协议地址查询  */
    public static String protocolPath = "";
    
    /** 时间戳有效期 */
    public static String validTerm = "";
    
    /** ESB的地址  */
    public static String destUri = "";
    
    /** 用户是否专有 */
    public static String dedicated = "";

    /** 主机名 */
    public static String hostName = "";
    
    public static Map<String,com.renronia.bean.AppConfig> appConfigs = new HashMap<String,com.renronia.bean.AppConfig>();
    
    /** 是否是多应用的模式,M代表是多个application */
    private static String mutiUser = "";
    
    /**
     * 装载资源文件
     *
     * @param path  资源文件
     * @throws SdkException SdkException
     */
    public static void load(String path) throws SdkException {
    	FileInputStream inputStream = null;
        Properties prop = new Properties();
        try {
            inputStream = new FileInputStream(path);
            prop.load(inputStream);
            SdkConfig.mutiUser = prop.getProperty("MUTI.USER");
            if ("M".equals(SdkConfig.mutiUser)) {
            	loadMultiApps(prop);
            } else {
            	SdkConfig.appId = prop.getProperty("APP_ID");
            	SdkConfig.keyPath = prop.getProperty("KEYPATH");
            	SdkConfig.clientPassword = prop.getProperty("CLIENT_PWD");
            }
            
            SdkConfig.publicKeyPath = prop.getProperty("PUBLIC_KEY_PATH");
            SdkConfig.type = prop.getProperty("TYPE");
            SdkConfig.publicUrl = prop.getProperty("PUBLIC_URL");

            SdkConfig.trustStorePath = prop.getProperty("TRUST_STORE_PATH");
            SdkConfig.trustKeyPassword = prop.getProperty("TRUST_KEYPWD");
            SdkConfig.trustType = prop.getProperty("TRUST_TYPE");
            
            prop.getProperty("PUBLIC_STORE_PATH");
            prop.getProperty("PUBLIC_KEYPWD");
            prop.getProperty("PUBLIC_TYPE");
            
            SdkConfig.protocolPath = prop.getProperty("PROTOCOL_PATH");
            SdkConfig.validTerm = prop.getProperty("VALID_TERM");
            SdkConfig.destUri = prop.getProperty("DESTURI");
            SdkConfig.dedicated = prop.getProperty("DEDICATED");
            SdkConfig.hostName = prop.getProperty("HOSTNAME");

        } catch (FileNotFoundException e) {
            LOG.error("properties文件找不到", e);
            throw new SdkException(ErrorCode.INITIALIZE_PROPERTIES_ERROR);
        } catch (IOException e) {
            LOG.error("properties文件读取失败", e);
            throw new SdkException(ErrorCode.INITIALIZE_PROPERTIES_READ_ERROR);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * 装载版本信息
     *
     * @throws SdkException SdkException
     */
    public static void loadVersion() throws SdkException {
    	InputStream fis = SdkConfig.class.getResourceAsStream("/Version.info");
        try {
            byte[] bt = new byte[1024];
            int len = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((len = fis.read(bt)) != -1) { 
                baos.write(bt, 0, len);
            }
            version = baos.toString();
        } catch (FileNotFoundException e) {
            LOG.error("properties文件找不到", e);
            throw new SdkException(ErrorCode.INITIALIZE_PROPERTIES_ERROR);
        } catch (IOException e) {
            LOG.error("properties文件读取失败", e);
            throw new SdkException(ErrorCode.INITIALIZE_PROPERTIES_READ_ERROR);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
     }
    
    /**
	 * 加载多配置,给与appConfigs
	 * @param prop 配置属性
	 */
	private static void loadMultiApps(Properties prop) {
    	Set<Object> keySet = prop.keySet();
    	for (Object key : keySet) {
    		try {
				if (!(key.toString().indexOf("APP_ID.") == -1)) {
					String appName = key.toString().replaceAll("APP_ID.", "");
					String keyPath = prop.get("KEYPATH." + appName).toString();
					String clientPwd = prop.get("CLIENT_PWD." + appName).toString();
					String appId = prop.get(key).toString();
					com.renronia.bean.AppConfig appConfig = new com.renronia.bean.AppConfig(appName, appId, keyPath, clientPwd);
					appConfigs.put(appName, appConfig);
				}
			} catch (Exception e) {
				LOG.error("加载配置文件出错：" + key.toString().replaceAll("APP_ID.", "") + "的配置不正确", e);
				throw new SdkException(ErrorCode.PROP_LOAD_ERROR);
			}
    	}
    	if (appConfigs.size() == 0) {
    		LOG.error("未加载到APP_ID.*,请检查key是否正确");
    	}
	}	
}
