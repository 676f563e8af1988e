/*
 * A singleton that builds the HttpClient Scheme for a scheme name: plain sockets on port 80 for
 * "http", or an SSL socket factory on port 443 for "https". For https the client keystore at
 * SdkConfig.keyPath must exist and is opened with the SDK key password. If a trust store path is
 * configured, that store is loaded too and both stores go into one SSLSocketFactory; otherwise a
 * lazily built, cached SSLContext is used. Any other scheme name yields null.
 */
package com.renronia.container.protocol.http.client;

import com.renronia.container.protocol.http.SecurityConfig;
import com.renronia.sdk.RenroNiaSDK;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.sdk.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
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

public class HttpSchemeSimpleFactory {
	private static final String PROTOCOL_HTTP = "http";
	private static final String PROTOCOL_HTTPS = "https";

	private static final HttpSchemeSimpleFactory instance = new HttpSchemeSimpleFactory();

	/**
	 * Built on the first https call without a trust store, then reused by later calls.
	 */
	private SSLContext sslcontext;

	private SSLContext getSSLContext() {
		if (sslcontext == null) {
			synchronized (PROTOCOL_HTTP) {
				sslcontext = createSSLContext();
			}
		}
		return sslcontext;
	}

	private HttpSchemeSimpleFactory() {
	}

	public static HttpSchemeSimpleFactory getInstance() {
		return instance;
	}

	/**
	 * Names match case-insensitively, so "HTTPS" takes the https branch.
	 */
	public Scheme createScheme(String schemeName, SecurityConfig config) throws Exception {
		Scheme scheme = null;
		SSLSocketFactory sslSocketFactory = null;

		if (schemeName.equalsIgnoreCase(PROTOCOL_HTTP)) {
			scheme = new Scheme(PROTOCOL_HTTP, PlainSocketFactory
					.getSocketFactory(), 80);
		}

		if (schemeName.equalsIgnoreCase(PROTOCOL_HTTPS)) {
			KeyStore trustStore = null;

			// 添加安全文件
			if(CommonUtils.isNullOrEmpty(SdkConfig.keyPath)){
				throw new IllegalArgumentException("No KeyStore has been defined.");
			}
			
			File file = new File(SdkConfig.keyPath);
			if (!file.exists()) {
				throw new IllegalArgumentException("No KeyStore has been defined.");
			} else {
				// The key store type comes from SdkConfig.type, and the same SDK key password
				// later serves as the private key password.
				KeyStore keyStore = KeyStore.getInstance(SdkConfig.type);
				FileInputStream fis = new FileInputStream(SdkConfig.keyPath);
				keyStore.load(fis, RenroNiaSDK.getInstance().getKeyPass().toCharArray());
				fis.close();
				// A configured trust store must exist on disk, or setup fails with
				// IllegalArgumentException.
				if(!CommonUtils.isNullOrEmpty(SdkConfig.trustStorePath)){
					file = new File(SdkConfig.trustStorePath);
					if (!file.exists()) {
						throw new IllegalArgumentException("No TRUST_STORE has been defined.");
					} else {
						trustStore = KeyStore.getInstance(SdkConfig.trustType);
						fis = new FileInputStream(SdkConfig.trustStorePath);
						trustStore.load(fis, SdkConfig.trustKeyPwd.toCharArray());
						fis.close();
					}
				}else{
					// This context is initialised with null managers, so JSSE's default key and
					// trust managers apply and the keystore loaded above is not used.
					sslSocketFactory =  new SSLSocketFactory(getSSLContext());
				}

				// Still null only when the trust store branch ran.
				if(sslSocketFactory == null){
					// Uses the "SSL" protocol with the loaded key and trust stores and the
					// browser-compatible hostname verifier.
					sslSocketFactory =  new SSLSocketFactory("SSL",keyStore, RenroNiaSDK.getInstance().getKeyPass(), 
							trustStore,  new SecureRandom(),	SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				}					

				if("M".equals(RenroNiaSDK.getDedicated())){
					// When RenroNiaSDK.getDedicated() returns "M", host names are no longer
					// checked against the certificate.
					sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				}
			}

			scheme = new Scheme(PROTOCOL_HTTPS, sslSocketFactory, 443);
		}

		return scheme;
	}

	private SSLContext createSSLContext() {
		SSLContext sslcontext = null;
		try {
			// The result is discarded; the call only throws NoSuchAlgorithmException if SunX509 is
			// unavailable.
			KeyManagerFactory.getInstance("SunX509");
			sslcontext = SSLContext.getInstance("SSL");
			sslcontext.init(null,
					null,
					new SecureRandom());
		} catch (NoSuchAlgorithmException e1) {
			// Failures print a stack trace, and the method returns whatever context was assigned,
			// possibly null.
			e1.printStackTrace();
		} catch (KeyManagementException e1) {
			e1.printStackTrace();
		}
		return sslcontext;
	}

	/**
	 * An X509TrustManager whose check methods are empty, so they throw for no certificate chain.
	 */
	static final class TrustAllManager implements X509TrustManager {
		private TrustAllManager() {
		}

		@Override
		public final void checkClientTrusted(X509Certificate[] cert,
				String authType) throws CertificateException {
		}

		@Override
		public final void checkServerTrusted(X509Certificate[] cert,
				String authType) throws CertificateException {
		}

		@Override
		public final X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
