/*
 * Holds FTP client settings in one static map keyed by id, reached through a lazily created
 * instance; init loads the common settings before lookups by that key work.
 */
package com.renribex.esb.ftp.client.https;

import com.renribex.esb.ftp.server.error.FtpException;

import java.util.HashMap;
import java.util.Map;

public class FtpClientConfigSet {
	
	 
	/**
	 * Static, so every caller shares the same entries.
	 */
	public static Map<String,FtpClientConfig> configs = new HashMap<String,FtpClientConfig>();
	
	private static FtpClientConfigSet instance = null ;
	
	public static FtpClientConfigSet getInstanceof(){
		if(instance == null){
			instance = new FtpClientConfigSet();		
		}
		return instance ;
	}
	
	private FtpClientConfigSet(){
		
	}
	
	/**
	 * Loads settings from path and stores them under COMMON, replacing any earlier entry.
	 */
	public void init(String path){
		FtpClientConfig config_common = new FtpClientConfig();
		config_common.loadSysConf(FtpClientConfig.COMMON,path);
		configs.put(FtpClientConfig.COMMON, config_common);
	}
	
	
	public FtpConnector getConnector(String id) throws FtpException{
		// An unknown id gives null from the map, so this call fails with NullPointerException.
		return configs.get(id).getConnector();
	}
	
	public FtpClientConfig getConfig(String id) throws FtpException{
		return configs.get(id);
	}
	
	public void addConfig(String key,FtpClientConfig config){
		// A repeated key replaces the earlier config.
		configs.put(key, config);
	}
}
