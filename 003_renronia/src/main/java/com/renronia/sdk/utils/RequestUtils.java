/*
 * Turns a request bean into a signed parameter map and checks the signature on responses. Each
 * build method reads the bean's fields through beanToMap, then adds the app id, access token,
 * fixed SDK markers, an instance id and a timestamp. It then signs a JSON copy of the map and
 * stores the signature under rsaSignKey. The two sequence-number variants first convert CnsmrSeqNo
 * through the RenroNiaSDK instance and return an error map instead when that step fails.
 * parseResponse removes the signature and error fields from a reply, passes through locally
 * produced error maps, and verifies everything else.
 */
package com.renronia.sdk.utils;

import com.alibaba.fastjson.JSONObject;
import com.renronia.bean.ConfigBean;
import com.renronia.sdk.RenroNiaSDK;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.sdk.common.SdkConstants;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestUtils {

	private static Log log = LogFactory.getLog(RequestUtils.class);
	
	/**
	 * 根据对象和ConfigBean对象构建请求参数
	 */
	public static Map<String, Object> buildParamsFromConfig(Object obj, ConfigBean config) {
		// The fixed SDK entries put after beanToMap overwrite any bean field that has the same
		// key.
		Map<String, Object> paraMap = beanToMap(obj);
		paraMap.put(SdkConstants.applicationIdKey, config.getAppid());
		paraMap.put(SdkConstants.sdkTypeKey, "api");
		paraMap.put(SdkConstants.appAccessTokenKey, config.getAppAccessToken());
		paraMap.put(SdkConstants.requestModeKey, "sdk");
		paraMap.put(SdkConstants.sdkSeidKey,buildInstanceId());
		paraMap.put(SdkConstants.txnTimeKey, buildTimestamp());
		paraMap.put(SdkConstants.sdkVersionNoKey, SdkConfig.version);
		paraMap.put(SdkConstants.apiVersionNoKey, "1.0.6");
		// Signing happens before rsaSignKey is added, so the signature covers every other entry;
		// the serialise-and-parse round trip gives signJson its own copy made of plain JSON
		// values.
		JSONObject jsonObject = new JSONObject(paraMap);
		JSONObject signJson = JSONObject.parseObject(jsonObject.toJSONString());
		// This variant signs with the key found at config.getKeypath(), while the appId/appToken
		// variants call signJson without a key path.
		paraMap.put(SdkConstants.rsaSignKey, CertSignUtil.getInstance().signJsonWithKey(signJson, config.getKeypath()));
		return paraMap;
	}
	
	/**
	 * 根据对象和ConfigBean对象构建请求参数(带流水号生成)
	 */
	public static Map<String, Object> buildParamsWithSeqNo(Object obj, ConfigBean config) {
		Map<String, Object> paraMap = beanToMap(obj);
		
		RenroNiaSDK sdk = RenroNiaSDK.getInstance();
		// The cast expects the bean's CnsmrSeqNo getter to return a String; a null or empty value
		// stops the build with OPEN-E-20005.
		String cnsmrSeqNo = (String) paraMap.get("CnsmrSeqNo");
		
		if("".equals(cnsmrSeqNo)||cnsmrSeqNo==null){
			Map<String ,Object> errorMap = new HashMap<String ,Object>(); 
			errorMap.put("TxnReturnCode", "OPEN-E-20005");
			errorMap.put("TxnReturnMsg", "流水号格式不正确");
			return errorMap;
		}
		
		// CnsmrSeqNoGenetor returns the converted sequence number. The branches below compare its
		// result with the literals "null" and "error" and turn those cases into error maps
		// carrying sendFlag Y, which parseResponse passes through.
		String seqNo = sdk.CnsmrSeqNoGenetor(cnsmrSeqNo);
		
		if(seqNo=="null")	{
			// 生成失败
			Map<String ,Object> errorMap = new HashMap<String ,Object>(); 
			errorMap.put("TxnReturnCode", "OPEN-E-20007");
			errorMap.put("TxnReturnMsg", "流水号格式不正确，uid不能为空");
			errorMap.put("sendFlag", "Y");
			return errorMap;
		}else if(seqNo=="error") {
			// 流水号格式不正确
			Map<String ,Object> errorMap = new HashMap<String ,Object>(); 
			errorMap.put("TxnReturnCode", "OPEN-E-20005");
			errorMap.put("TxnReturnMsg", "流水号格式不正确");
			errorMap.put("sendFlag", "Y");
			return errorMap;
		}
		// The converted number replaces the caller's CnsmrSeqNo before signing, so the signature
		// covers the converted value.
		paraMap.put("CnsmrSeqNo", seqNo);
		paraMap.put(SdkConstants.applicationIdKey, config.getAppid());
		paraMap.put(SdkConstants.sdkTypeKey, "api");
		paraMap.put(SdkConstants.appAccessTokenKey, config.getAppAccessToken());
		paraMap.put(SdkConstants.requestModeKey, "sdk");
		paraMap.put(SdkConstants.sdkSeidKey,buildInstanceId());
		paraMap.put(SdkConstants.txnTimeKey, buildTimestamp());
		paraMap.put(SdkConstants.sdkVersionNoKey, SdkConfig.version);
		paraMap.put(SdkConstants.apiVersionNoKey, "1.0.6");
		
		JSONObject jsonObject = new JSONObject(paraMap);
		JSONObject signJson = JSONObject.parseObject(jsonObject.toJSONString());
		paraMap.put(SdkConstants.rsaSignKey, CertSignUtil.getInstance().signJsonWithKey(signJson, config.getKeypath()));
		return paraMap;
	}
	/**
	 * 根据对象构建请求参数(手动输入appid、appToken)
	 */
	public static Map<String, Object> buildParamsWithAppIds(Object obj, String appId, String appToken) {
		Map<String, Object> paraMap = beanToMap(obj);
		paraMap.put(SdkConstants.applicationIdKey, appId);
		paraMap.put(SdkConstants.sdkTypeKey, "api");
		paraMap.put(SdkConstants.appAccessTokenKey, appToken);
		paraMap.put(SdkConstants.requestModeKey, "sdk");
		paraMap.put(SdkConstants.sdkSeidKey,buildInstanceId());
		paraMap.put(SdkConstants.txnTimeKey, buildTimestamp());
		paraMap.put(SdkConstants.sdkVersionNoKey, SdkConfig.version);
		paraMap.put(SdkConstants.apiVersionNoKey, "1.0.6");
		JSONObject jsonObject = new JSONObject(paraMap);
		JSONObject signJson = JSONObject.parseObject(jsonObject.toJSONString());
		paraMap.put(SdkConstants.rsaSignKey, CertSignUtil.getInstance().signJson(signJson));
		return paraMap;
	}
	
	
	/**
	 * 根据对象构建请求参数(手动输入appid、appToken)(带流水号生成)
	 */
	public static Map<String, Object> buildParamsWithSeqNoAndAppIds(Object obj, String appId, String appToken) {
		Map<String, Object> paraMap = beanToMap(obj);
		
		RenroNiaSDK sdk = RenroNiaSDK.getInstance();
		String cnsmrSeqNo = (String) paraMap.get("CnsmrSeqNo");
		
		// Unlike buildParamsWithSeqNo, this check rejects null or a single space rather than an
		// empty string, and returns OPEN-E-20006 with sendFlag Y.
		if(" ".equals(cnsmrSeqNo)||cnsmrSeqNo==null){
			Map<String ,Object> errorMap = new HashMap<String ,Object>(); 
			errorMap.put("TxnReturnCode", "OPEN-E-20006");
			errorMap.put("TxnReturnMsg", "流水号不能为空");
			errorMap.put("sendFlag", "Y");
			return errorMap;
		}
		
		String seqNo = sdk.CnsmrSeqNoGenetor(cnsmrSeqNo);
		
		if(seqNo=="null")	{
			// 生成失败
			Map<String ,Object> errorMap = new HashMap<String ,Object>(); 
			errorMap.put("TxnReturnCode", "OPEN-E-20007");
			errorMap.put("TxnReturnMsg", "流水号格式不正确，uid不能为空");
			errorMap.put("sendFlag", "Y");
			return errorMap;
			
		}else if(seqNo=="error") {
			// 流水号格式不正确
			Map<String ,Object> errorMap = new HashMap<String ,Object>(); 
			errorMap.put("TxnReturnCode", "OPEN-E-20005");
			errorMap.put("TxnReturnMsg", "流水号格式不正确");
			errorMap.put("sendFlag", "Y");
			return errorMap;
		}
		paraMap.put("CnsmrSeqNo", seqNo);
		paraMap.put(SdkConstants.applicationIdKey, appId);
		paraMap.put(SdkConstants.sdkTypeKey, "api");
		paraMap.put(SdkConstants.appAccessTokenKey, appToken);
		paraMap.put(SdkConstants.requestModeKey, "sdk");
		paraMap.put(SdkConstants.sdkSeidKey,buildInstanceId());
		paraMap.put(SdkConstants.txnTimeKey, buildTimestamp());
		paraMap.put(SdkConstants.sdkVersionNoKey, SdkConfig.version);
		paraMap.put(SdkConstants.apiVersionNoKey, "1.0.6");
		
		JSONObject jsonObject = new JSONObject(paraMap);
		JSONObject signJson = JSONObject.parseObject(jsonObject.toJSONString());
		paraMap.put(SdkConstants.rsaSignKey, CertSignUtil.getInstance().signJson(signJson));
		return paraMap;
	}

	/**
	 * 请求时间戳(必填)
	 */
	private static String buildTimestamp() {
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		// A new SimpleDateFormat is built on each call, so instances of that non-thread-safe class
		// are never shared. The result is 14 digits of local time plus a constant 000, 17
		// characters in all.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		return format.format(date) + "000";
	}

	/**
	 * 实例 ID(必填)
	 */
	private static String buildInstanceId() {
		String appName = ManagementFactory.getRuntimeMXBean().getName();
		// The runtime name is commonly pid@host, so the part before @ is taken. For 1234@box with
		// the local host name box, the id is 1234box; if the host lookup fails, only 1234 is
		// returned.
		String processid = appName.split("@")[0];
		String hostName = "";
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return processid + hostName;
	}
	
	/**
	 * 解析Response
	 */
	public static Map<String, Object> parseResponse(Map<String, Object> retMap) {
		Map<String, Object> respMap = null;
		String rsaSign = null;
		String errCode = null;
		String errMsg = null;
		Boolean flag = false;
		// RsaSign, errorCode and errorMsg are removed from the caller's map before verification,
		// so the signature is checked over the remaining entries only.
		if(retMap.containsKey("RsaSign")){
			rsaSign = String.valueOf(retMap.get("RsaSign"));
			retMap.remove("RsaSign");
		}
		if(retMap.containsKey("errorCode")){
			errCode = String.valueOf(retMap.remove("errorCode"));
		}
		if(retMap.containsKey("errorMsg")){
			errMsg = String.valueOf(retMap.remove("errorMsg"));
		}
		// An unsigned map carrying sendFlag is treated as one built locally by the build methods.
		// Verification is skipped, errCode and errMsg are copied into the Txn fields, and the map
		// is returned without sendFlag.
		if(rsaSign == null && retMap.get("sendFlag") != null){
			flag = true;
		}
		if(flag){
			
			retMap.put("TxnReturnCode", errCode);
			retMap.put("TxnReturnMsg", errMsg);
			retMap.remove("sendFlag");
			return retMap;
		}
		if (rsaSign!=null) {
			// A failed check discards the response and returns a new map with OPEN-E-200001, while
			// a passing check returns retMap below.
			if (!CertSignUtil.getInstance().verifyJson(retMap, rsaSign)) {
				respMap = new HashMap<String, Object>();
				respMap.put("TxnReturnCode", "OPEN-E-200001");
				respMap.put("TxnReturnMsg", "SDK返回数据验签失败");
				return respMap;
			}
		}else{
			// Without a signature, a server errorCode is reported as it came; if there is none,
			// the missing signature itself is reported as OPEN-E-200002.
			if(errCode!=null){
				retMap.put("TxnReturnCode", errCode);
				retMap.put("TxnReturnMsg", errMsg);
			}else{
				retMap.put("TxnReturnCode", "OPEN-E-200002");
				retMap.put("TxnReturnMsg", "未获取到返回数据签名串");
			}
			return retMap;
		}

		return retMap;
	}
	
	/**
	 * 对象转成map<key, value>格式
	 */
	private static Map<String, Object> beanToMap(Object obj) {
		if (obj == null) {
			return null;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			// Only fields declared on the object's own class are read, each through a public
			// no-argument getter named get plus the capitalised field name, e.g. getAmount for
			// amount. The first field without such a getter throws, and the map is returned
			// holding only the fields read before it.
			Field[] fields = obj.getClass().getDeclaredFields();
			for (int i=0; i<fields.length; i++) {
				String fieldname = fields[i].getName();
				StringBuffer sb = new StringBuffer("get");
				sb.append(fieldname.substring(0, 1).toUpperCase());
				sb.append(fieldname.substring(1));
				Method method = obj.getClass().getMethod(sb.toString());
				Object value = method.invoke(obj);
				map.put(fieldname, value);
			}
		} catch (Exception e) {
			log.error("Object trans to bean Error {}", e);
		}
		return map;
	}
}
