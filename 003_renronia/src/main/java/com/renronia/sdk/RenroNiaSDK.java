/*
 * Singleton SDK entry: init loads properties and version, rebuilds the protocol connectors, then
 * obtains access tokens, so it must run before tokens are read; a repeated init repeats every
 * step. With no per-app configs one token is stored on the instance; otherwise each ConfigBean
 * gets its own token and the instance token is null.
 */
package com.renronia.sdk;

import com.alibaba.fastjson.JSONObject;
import com.renronia.bean.ConfigBean;
import com.renronia.container.protocol.config.ProtocolConfigManager;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.sdk.common.SdkConstants;
import com.renronia.sdk.utils.CertSignUtil;
import com.renronia.sdk.utils.HttpClientUtil;
import com.renronia.sdk.utils.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SDK入口：加载配置、版本、协议，并向网关申请应用访问令牌
 */
public class RenroNiaSDK {

	private static final RenroNiaSDK instance = new RenroNiaSDK();

	private final AtomicInteger seqNo = new AtomicInteger();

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
		ProtocolConfigManager.getInstance().reload();
		appAccessToken = SdkConfig.appConfigs.isEmpty() ? approve(SdkConfig.appId, SdkConfig.keyPath) : null;
		for (ConfigBean conf : SdkConfig.appConfigs.values()) {
			conf.setAppAccessToken(approve(conf.getAppid(), conf.getKeypath()));
		}
	}

	/**
	 * 应用认证：签名后POST到网关的approveDev路径，应答带签名且验签通过才取令牌
	 */
	private String approve(String appId, String keyPath) {
		JSONObject json = new JSONObject();
		json.put(SdkConstants.applicationIdKey, appId);
		json.put(SdkConstants.txnTimeKey, new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
		// The signature covers the id and timestamp entries put just above; the timestamp has
		// millisecond precision.
		json.put(SdkConstants.rsaSignKey, CertSignUtil.getInstance().signJsonWithKey(json, keyPath));
		Map<String, Object> answer = JsonUtil.toMap(new HttpClientUtil().post(SdkConstants.approveDevPath, json));
		// The signature and error fields are removed so verification runs over the remaining
		// answer fields; a missing signature or a failed check yields a null token.
		Object sign = answer.remove(SdkConstants.rsaSignKey);
		answer.remove("errorCode");
		answer.remove("errorMsg");
		return sign != null && CertSignUtil.getInstance().verifyJson(answer, sign.toString())
				? (String) answer.get(SdkConstants.appAccessTokenKey) : null;
	}

	/**
	 * 生成消费方流水号：前6位为uid（字母或数字），其后为yyyyMMddHHmmssSSS和3位序号
	 * @return 新流水号；不足6位（没有uid）时为"null"，uid含其它字符时为"error"
	 */
	public String CnsmrSeqNoGenetor(String cnsmrSeqNo) {
		if (cnsmrSeqNo.length() < 6) {
			return "null";
		}
		String uid = cnsmrSeqNo.substring(0, 6);
		if (!uid.matches("[0-9A-Za-z]{6}")) {
			return "error";
		}
		// E.g. "AB12CD..." gives "AB12CD" + a 17-digit timestamp + "000" on the first call, 26
		// characters in all; the suffix cycles 000 to 999 across all callers, and a null argument
		// throws NullPointerException.
		return uid + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
				+ String.format("%03d", seqNo.getAndIncrement() % 1000);
	}

	public String getAppAccessToken() {
		return appAccessToken;
	}

	public String getKeyPass() {
		return SdkConfig.clientPwd;
	}

	public static String getDedicated() {
		return SdkConfig.dedicated;
	}
}
