/*
 * Singleton factory that maps a scheme name to an Apache HttpClient Scheme: "http" gets plain
 * sockets on port 80, "https" gets an SSL socket factory on port 443, and any other name yields
 * null. For https a client key store is loaded from the SDK key path with the SDK key password. If
 * a trust store path is configured, that store is loaded too and both go into a new
 * SSLSocketFactory; otherwise a cached SSLContext built from the key store alone is used.
 * Dedicated mode "M" sets browser-compatible hostname checking.
 */
package com.renronia.container.protocol.http.client;

import com.renronia.container.protocol.http.SecurityConfig;
import com.renronia.sdk.RenroNiaSDK;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.sdk.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpSchemeSimpleFactory{
	
	private static final String PROTOCOL_HTTP = "http";
	private static final String PROTOCOL_HTTPS = "https";
	private static final HttpSchemeSimpleFactory instance = new HttpSchemeSimpleFactory();
	/**
	 * Built once and reused; after that, the key store passed to getSSLContext is ignored.
	 */
	private SSLContext sslcontext;
	/**
	 * If createSSLContext returns null after an error, the field stays null and the next call
	 * tries again.
	 */
	private SSLContext getSSLContext(KeyStore keyStore) {
		if (sslcontext == null) {
			synchronized (PROTOCOL_HTTP) {
				sslcontext = createSSLContext(keyStore);
			}
		}
		return sslcontext;
	}
	
	private HttpSchemeSimpleFactory(){
	}

	public static HttpSchemeSimpleFactory getInstance(){
		return instance;
	}
	
	public Scheme createScheme(String schemeName, SecurityConfig config) throws Exception {
		Scheme scheme = null;
		SSLSocketFactory sslSocketFactory = null;
		
		// Matching ignores case, but the scheme is always registered under lowercase names.
		if(schemeName.equalsIgnoreCase(PROTOCOL_HTTP)){
			scheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
		}
		
		if(schemeName.equalsIgnoreCase(PROTOCOL_HTTPS))
		{
			KeyStore keyStore = null;
			KeyStore trustStore = null;
			// Both an empty path and a missing file stop https setup with
			// IllegalArgumentException.
			if(StringUtil.isNull(SdkConfig.keyPath)){
				throw new IllegalArgumentException("No KeyStore has been defined.");
			}
			File file = new File(SdkConfig.keyPath);
			if(!file.exists()){
				throw new IllegalArgumentException("No KeyStore has been defined.");
			}
			keyStore = KeyStore.getInstance(SdkConfig.type);												//验证客户端身份使用
			FileInputStream fis = new FileInputStream(SdkConfig.keyPath);
			keyStore.load(fis, RenroNiaSDK.getInstance().getKeyPass().toCharArray());
			fis.close();
			fis = null;
			// With no trust store path, the factory comes from the cached context and the
			// constructor below is skipped.
			if(!StringUtil.isNull(SdkConfig.trustStorePath)){
				File trustFile = new File(SdkConfig.trustStorePath);
				if(!trustFile.exists()){
					throw new IllegalArgumentException("No TRUST_STORE has been defined.");
				}
				trustStore = KeyStore.getInstance(SdkConfig.trustType);									//验证服务端身份使用	
				FileInputStream trustInput = new FileInputStream(SdkConfig.trustStorePath);
				trustStore.load(trustInput, SdkConfig.trustKeyPwd.toCharArray());
				trustInput.close();
				trustInput = null;
			}else{
				sslSocketFactory = new SSLSocketFactory(getSSLContext(keyStore));
			}
			
			if(sslSocketFactory == null){
				// Reached only after a trust store was loaded; it builds an "SSL" factory from the
				// key store, key password and trust store.
				sslSocketFactory = new SSLSocketFactory("SSL", keyStore, RenroNiaSDK.getInstance().getKeyPass(),
						trustStore, new SecureRandom(), SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			}
			
			// 专线模式下同样校验主机名
			if("M".equals(RenroNiaSDK.getDedicated())){
				// Matters on the cached-context path; the trust-store path already gets this
				// verifier from its constructor.
				sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			}

			scheme = new Scheme("https", sslSocketFactory, 443);
		}


		return scheme;
	}
	
	private SSLContext createSSLContext(KeyStore keyStore) {
		SSLContext sslcontext = null;
		// 使用系统默认的信任管理器校验服务端证书
		try{
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(keyStore, RenroNiaSDK.getInstance().getKeyPass().toCharArray());
			sslcontext = SSLContext.getInstance("SSL");
			sslcontext.init(kmf.getKeyManagers(), null, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			// Security errors are printed and null is returned to getSSLContext.
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return sslcontext;
	}
}
