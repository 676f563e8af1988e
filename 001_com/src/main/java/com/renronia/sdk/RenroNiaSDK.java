/*
 * Singleton SDK entry point. init loads the settings, version, file-transfer and protocol
 * configuration in turn, then obtains access tokens through approve, which signs a request, posts
 * it to the gateway and accepts the token only if the reply's signature verifies.
 * CnsmrSeqNoGenetor is a separate static helper that builds consumer serial numbers from a shared
 * atomic counter.
 */
package com.renronia.sdk;

import com.alibaba.fastjson.JSONObject;
import com.renribex.esb.ftp.client.https.FtpClientConfigSet;
import com.renronia.bean.ConfigBean;
import com.renronia.container.protocol.config.ProtocolConfigManager;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.sdk.common.SdkConstants;
import com.renronia.sdk.utils.CertSignUtil;
import com.renronia.sdk.utils.HttpClientUtils;
import com.renronia.sdk.utils.JsonUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SDK入口：加载配置、版本、文件传输配置、协议，并向网关申请应用访问令牌
 */
public class RenroNiaSDK {

	private static Log log = LogFactory.getLog(RenroNiaSDK.class);

	private static final RenroNiaSDK instance = new RenroNiaSDK();

	/**
	 * Shared by all threads and callers; its value modulo 100000000 becomes the last eight digits
	 * of each generated number.
	 */
	private static final AtomicLong seqCounter = new AtomicLong();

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
		ProtocolConfigManager.getInstance().load();
		// With no per-application configs, the single appId and keyPath get the SDK-level token;
		// otherwise that token stays null and each config receives its own.
		appAccessToken = SdkConfig.appConfigs.isEmpty() ? approve(SdkConfig.appId, SdkConfig.keyPath) : null;
		for (ConfigBean conf : SdkConfig.appConfigs.values()) {
			conf.setAppAccessToken(approve(conf.getAppid(), conf.getKeypath()));
		}
	}

	/**
	 * 应用认证：签名后经HttpClientUtils POST到网关的approveDev路径，应答带签名且验签通过才有令牌
	 */
	private String approve(String appId, String keyPath) {
		JSONObject json = new JSONObject();
		json.put(SdkConstants.applicationIdKey, appId);
		json.put(SdkConstants.txnTimeKey, new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
		// The signature is computed before its own key is added, so it covers only the application
		// id and the request time.
		json.put(SdkConstants.rsaSignKey, CertSignUtil.getInstance().signJsonWithKey(json, keyPath));
		String answer = new HttpClientUtils().postJson(SdkConstants.approveDevPath, json);
		Map<String, Object> map = JsonUtils.parseMapSafe(answer);
		// The signature and the error fields are taken out first, so verification runs over the
		// remaining reply fields only.
		Object sign = map.remove(SdkConstants.rsaSignKey);
		map.remove("errorCode");
		map.remove("errorMsg");
		String token = sign != null && CertSignUtil.getInstance().verifyJson(map, sign.toString())
				? (String) map.get(SdkConstants.appAccessTokenKey) : null;
		if (token == null) {
			log.error("应用认证失败：" + appId + "，应答：" + answer);
		}
		return token;
	}

	/**
	 * 生成新的消费方流水号：uid（前6位字母或数字）+ yyyyMMdd + 8位序号，如 P66666 20180201 34112653。
	 * 空白返回"null"（uid为空），格式不符返回"error"；调用方以==比较这两个字面量。
	 */
	public static String CnsmrSeqNoGenetor(String cnsmrSeqNo) {
		// Blank means whitespace only; a valid id with leading or trailing spaces still fails the
		// pattern below, because matches checks the untrimmed string.
		if (cnsmrSeqNo.trim().length() == 0) {
			return "null";
		}
		if (!cnsmrSeqNo.matches("[A-Za-z0-9]{6,}")) {
			return "error";
		}
		// For "AB12CD99" on the first call this yields "AB12CD", today's yyyyMMdd and "00000001";
		// once the counter passes 99999999, this part becomes 00000000.
		return cnsmrSeqNo.substring(0, 6) + new SimpleDateFormat("yyyyMMdd").format(new Date())
				+ new DecimalFormat("00000000").format(seqCounter.incrementAndGet() % 100000000);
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
