/*
 * Singleton SDK entry point. init loads the settings, version, file-transfer and protocol
 * configuration, then obtains access tokens through approve. approve builds a throwaway HTTP
 * client connector for the gateway, sends a signed JSON request as the context's originalData, and
 * returns the token only when the signed reply verifies. The connector and context are released
 * after every attempt.
 */
package com.renronia.sdk;

import com.alibaba.fastjson.JSONObject;
import com.renronia.bean.ConfigBean;
import com.renronia.container.core.sclite.ISystemicContext;
import com.renronia.container.protocol.config.ProtocolManage;
import com.renronia.container.protocol.http.AdvancedParams;
import com.renronia.container.protocol.http.HTTPBaseConfig;
import com.renronia.container.protocol.http.HTTPProtocolConfig;
import com.renronia.container.protocol.http.SecurityConfig;
import com.renronia.container.protocol.http.client.HTTPClientConnector;
import com.renronia.container.sclite.ContextConstants;
import com.renronia.container.sclite.ScliteFactory;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.sdk.common.SdkConstants;
import com.renronia.sdk.utils.CertSignUtil;
import com.renronia.sdk.utils.RenroNiaJsonUtils;
import com.renribex.esb.ftp.client.https.FtpClientConfigSet;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SDK入口：加载配置、版本、文件传输配置、协议，并向网关申请应用访问令牌
 */
public class RenroNiaSDK {

	private static Log log = LogFactory.getLog(RenroNiaSDK.class);

	private static final RenroNiaSDK instance = new RenroNiaSDK();

	private String appAccessToken;

	private RenroNiaSDK() {
	}

	public static RenroNiaSDK getInstance() {
		return instance;
	}

	/**
	 * 启动SDK
	 * @param configPath config.properties的路径
	 */
	public void init(String configPath) throws Exception {
		SdkConfig.load(configPath);
		SdkConfig.loadVersion();
		FtpClientConfigSet.getInstanceof().init(configPath);
		ProtocolManage.getInstance().init(getProtocolPath());
		// The SDK-level token is obtained only when no per-application configs exist; otherwise
		// each config gets its own token and the SDK-level one stays unset.
		if (SdkConfig.appConfigs.isEmpty()) {
			appAccessToken = approve(SdkConfig.appId, SdkConfig.keyPath);
		}
		for (ConfigBean conf : SdkConfig.appConfigs.values()) {
			conf.setAppAccessToken(approve(conf.getAppid(), conf.getKeypath()));
		}
	}

	/**
	 * 应用认证：签名后POST到网关的approveDev路径，应答验签通过才取令牌
	 */
	private String approve(String appId, String keyPath) throws Exception {
		JSONObject json = new JSONObject();
		json.put(SdkConstants.applicationIdKey, appId);
		json.put(SdkConstants.txnTimeKey, new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
		// Signing happens before the signature key is added, so it covers only the application id
		// and the request time.
		json.put(SdkConstants.rsaSignKey, CertSignUtil.getInstance().signJsonWithKey(json, keyPath));

		HTTPProtocolConfig config = new HTTPProtocolConfig();
		HTTPBaseConfig common = new HTTPBaseConfig();
		common.setUri(SdkConfig.publicUrl);
		HTTPBaseConfig req = new HTTPBaseConfig();
		// The common address is the public base and the request address adds the approval path;
		// the application id also travels as a header.
		req.setUri(SdkConfig.publicUrl + SdkConstants.approveDevPath);
		req.setHeaders(Collections.singletonMap(SdkConstants.applicationIdKey, appId));
		HTTPBaseConfig resp = new HTTPBaseConfig();
		// Action 2 makes the connector return the reply as a String, which the cast around the
		// send call relies on.
		resp.setAction(2);
		config.setCommonConfig(common);
		config.setReqConfig(req);
		config.setRespConfig(resp);
		config.setAdvancedParams(new AdvancedParams());
		config.setSecurity(new SecurityConfig());
		HTTPClientConnector connector = new HTTPClientConnector();
		connector.setConfig(config);
		// Starting builds a new connection pool for this one request; the finally block stops it
		// again.
		connector.start();
		ISystemicContext ctx = (ISystemicContext) ScliteFactory.getContextPool().create();
		try {
			ctx.setLocalizedValue(ContextConstants.ORIGINALDATA, json.toJSONString());
			// A send failure propagates out of approve and stops init, after the finally block has
			// released the context and connector.
			Map<String, Object> answer = RenroNiaJsonUtils.getMapObj((String) connector.send(ctx));
			// The error fields and the signature are removed before verifying, so the signature is
			// checked against the remaining fields only.
			answer.remove("errorCode");
			answer.remove("errorMsg");
			Object sign = answer.remove(SdkConstants.rsaSignKey);
			if (sign != null && CertSignUtil.getInstance().verifyJson(answer, sign.toString())) {
				return (String) answer.get(SdkConstants.appAccessTokenKey);
			}
			log.error("应用认证失败：" + appId);
			return null;
		} finally {
			ctx.close();
			connector.stop();
		}
	}

	public String getAppID() {
		return SdkConfig.appId;
	}

	public String getAppAccessToken() {
		return appAccessToken;
	}

	public String getKeyPass() {
		return SdkConfig.clientPwd;
	}

	public String getProtocolPath() {
		return SdkConfig.protocolPath;
	}

	public static String getDedicated() {
		return SdkConfig.dedicated;
	}

	public static String getHostname() {
		return SdkConfig.hostname;
	}
}
