/*
 * Builds Apache HttpClient Scheme objects: plain sockets on port 80 for "http", and an SSL socket
 * factory on port 443 for "https". For HTTPS it loads a client key store from SdkConfig.keyPath
 * with the SDK key password and, if a trust store path is set, a trust store as well. With a trust
 * store path, the socket factory is built from both stores. Without one, it wraps a single
 * SSLContext that is created once and cached. A single instance is created eagerly when the class
 * loads.
 */
package com.renronia.container.protocol.http.client;

import com.renronia.container.protocol.http.SecurityConfig;
import com.renronia.sdk.RenroNiaSDK;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.sdk.utils.CommonUtils;
import com.renronia.sdk.utils.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 单实例，创建HttpClient支持的相关Scheme对象
 */
public class HttpSchemeSimpleFactory {

    /** HTTP 协议 */
    private static final String PROTOCOL_HTTP = "http";

    /** HTTPS 协议 */
    private static final String PROTOCOL_HTTPS = "https";

    /** SSL环境，创建时加锁 */
    private SSLContext sslcontext;

    /** 单例 */
    private static final HttpSchemeSimpleFactory instance = new HttpSchemeSimpleFactory();

    /**
     * 私有缺省构造函数
     */
    private HttpSchemeSimpleFactory() {
    }

    /**
     * 实例获取
     * @return
     */
    public static HttpSchemeSimpleFactory getInstance() {
        // The instance is built when the class loads, so no locking is needed here.
        return instance;
    }

    /**
     * 根据协议名称（HTTP或HTTPS）获取相应的SCHEMA-SCHEME
     * @see HttpSchemeSimpleFactory#PROTOCOL_HTTPS
     * @see HttpSchemeSimpleFactory#PROTOCOL_HTTP
     * @param protocol
     * @return
     */
    public Scheme createScheme(String protocol, SecurityConfig securityConfig) {
        Scheme scheme = null;

        SSLSocketFactory sslSocketFactory = null;
        
        // Matched ignoring case; a name other than http or https returns null.
        if (protocol.equalsIgnoreCase(PROTOCOL_HTTP)) {
            scheme = new Scheme(PROTOCOL_HTTP, PlainSocketFactory.getSocketFactory(), 80);
        }

        if (protocol.equalsIgnoreCase(PROTOCOL_HTTPS)) {
        	KeyStore keyStore = null;
			KeyStore trustStore = null;
			
			// A blank key path is rejected before any file is touched, and this exception reaches
			// the caller.
			if(CommonUtils.isBlankOrNull(SdkConfig.keyPath)){
				throw new IllegalArgumentException("No KeyStore has been defined.");
			}
			
			FileInputStream fis = null;
            // Exceptions inside this try, including the IllegalArgumentException for a missing
            // file, are printed and swallowed, so keyStore may stay null while execution
            // continues.
            try {
            	//加载
            	File file = new File(SdkConfig.keyPath);
            	if (file.exists()) {
            		keyStore = KeyStore.getInstance(SdkConfig.type);
            		// Existence is checked on the raw path, while the stream is opened on the path
            		// returned by PathUtils.resolvePath.
            		fis = new FileInputStream(PathUtils.resolvePath(SdkConfig.keyPath));
            		char[] passPhrase = RenroNiaSDK.getInstance().getKeyPass().toCharArray();
            		keyStore.load(fis, passPhrase);
            	}else{
            		throw new IllegalArgumentException("No KeyStore has been defined.");
            	}
                
            } catch (Exception e) {
            	e.printStackTrace();
			}finally{
				if(fis != null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					fis = null;
				}
			}
            
            // The trust store is optional; failures loading it are printed, and trustStore stays
            // null.
            if(!CommonUtils.isBlankOrNull(SdkConfig.trustStorePath)){
            	try {
            		File file = new File(SdkConfig.trustStorePath);
            		if (file.exists()) {
            			trustStore = KeyStore.getInstance(SdkConfig.trustType);
            			fis = new FileInputStream(PathUtils.resolvePath(SdkConfig.trustStorePath));
            			char[] passPhrase = SdkConfig.trustKeyPwd.toCharArray();
            			trustStore.load(fis, passPhrase);
            		}else{
            			throw new IllegalArgumentException("No TRUST_STORE has been defined.");
            		}
            	} catch (Exception e) {
            		e.printStackTrace();
            	}finally{
            		if(fis != null){
            			try {
            				fis.close();
            			} catch (IOException e) {
            				e.printStackTrace();
            			}
            			fis = null;
            		}
            	}
            }else{
            	// With no trust store path, the key store just loaded is not used; the factory
            	// wraps the shared context instead, and the block below is skipped.
            	sslSocketFactory = new SSLSocketFactory(getSSLContext());
            }
            
            // Reached only when a trust store path is set; the key store, key password and trust
            // store go into an SSL factory with browser-compatible host name checking.
            if(sslSocketFactory == null){
            	try {
                     sslSocketFactory = new SSLSocketFactory( "SSL",
                                                              keyStore,
                                                              RenroNiaSDK.getInstance().getKeyPass(),
                                                              trustStore,
                                                              new SecureRandom(),
                                                              SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }

            // When getDedicated returns "M", host name checking is replaced by the verifier that
            // allows every host.
            if ("M".equals(RenroNiaSDK.getDedicated())) {
            	sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            } 
            scheme = new Scheme(PROTOCOL_HTTPS, sslSocketFactory, 443);

        }
        return scheme;
    }

    /**
     * 获取SSL环境，未创建时创建
     * @return SSLContext
     */
    private SSLContext getSSLContext() {
        // Created on the first call and cached in the field, so later calls return the same
        // context.
        if (sslcontext == null) {
            synchronized (PROTOCOL_HTTP) {
                sslcontext = createSSLContext();
            }
        }
        return sslcontext;
    }

    /**
     * 创建SSL环境
     * @return SSLContext
     */
    private SSLContext createSSLContext() {
        SSLContext sslcontext = null;
        KeyManagerFactory kmf;
        try {
            kmf = KeyManagerFactory.getInstance("SunX509");
            sslcontext = SSLContext.getInstance("SSL");
            // Null key and trust managers make the context use the JSSE defaults; on failure the
            // error is printed and null is returned.
            sslcontext.init(null, null, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return sslcontext;
    }

    /**
     * 信任管理器，不校验证书
     */
    static final class TrustAllManager implements X509TrustManager {

        private TrustAllManager() {
        }

        /**
         * Neither check method throws, so every client and server chain is accepted, and
         * getAcceptedIssuers reports no issuers.
         */
        @Override
        public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public final X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[] {};
        }
    }
}
