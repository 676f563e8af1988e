package com.renronia.sdk.utils;

import com.alibaba.fastjson.JSONObject;
import com.renronia.bean.ConfigBean;
import com.renronia.sdk.RenroNiaSDK;
import com.renronia.sdk.common.SdkConstants;
import com.renronia.sdk.common.SdkConfig;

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

public class RequestParamBuilder {
	private static Log log = LogFactory.getLog(RequestParamBuilder.class);
	
	
	/**
	 * SDK内部API调用，生成request_params Map，for SERVER_TO_SERVER
	 */
	public static Map<String, Object> buildRequestParams(Object o,ConfigBean sdkConfig) {		
		/**
		 * 将请求参数对象转换为Map类型
		 */
		Map<String, Object> request_params = beanToMap(o);

		/**
		 * 获取请求中的流水号字段
		 */
		RenroNiaSDK.getInstance();
		// A non-String value here throws ClassCastException. A null bean gives a null map and a
		// NullPointerException.
		String CnsmrSeqNo = (String) request_params.get("CnsmrSeqNo");
		
		// A missing sequence number is reported as an error map rather than an exception, so
		// callers must check TxnReturnCode.
		if("".equals(CnsmrSeqNo) || CnsmrSeqNo==null) {
			Map<String,Object> CnsmrSeqNo_failed = new HashMap<String, Object>();
			CnsmrSeqNo_failed.put("TxnReturnCode", "OPEN-E-20008");
			CnsmrSeqNo_failed.put("TxnReturnMsg", "流水号不能为空或流水字段名书写错误");
			return CnsmrSeqNo_failed; 
		}
		
		request_params.put(SdkConstants.applicationIdKey, sdkConfig.getAppid());
		request_params.put(SdkConstants.sdkTypeKey, "api");
		request_params.put(SdkConstants.appAccessTokenKey, sdkConfig.getAppAccessToken());
		request_params.put(SdkConstants.requestModeKey, "sdk");
		request_params.put(SdkConstants.sdkSeidKey, getHostIdentifier());
		request_params.put(SdkConstants.txnTimeKey, generateTimestamp());
		request_params.put(SdkConstants.apiVersionNoKey, SdkConfig.version);
		request_params.put(SdkConstants.sdkVersionNoKey, "1.0.8");
		
		JSONObject protocol_body_building = new JSONObject(request_params);
		// The map is serialized and parsed back so that bean values are signed in the form they
		// take as JSON.
		JSONObject protocol_body_sign_format = JSONObject.parseObject(protocol_body_building.toJSONString());
		String sign = CertSignUtil.getInstance().signJsonWithKey(protocol_body_sign_format,sdkConfig.getKeypath());
		// The signature is added after signing, so it never covers itself, and every field above
		// is covered.
		request_params.put(SdkConstants.rsaSignKey, sign);
		
		return request_params;
	}
	
	
	
	
	/**
	 * SDK内部API调用，生成request_params Map，for SERVER_TO_SERVER，并重新生成流水号
	 */
	public static Map<String, Object> buildRequestParamsWithNewSeqNo(Object o,ConfigBean sdkConfig) {		
		/**
		 * 将请求参数对象转换为Map类型
		 */
		Map<String, Object> request_params = beanToMap(o);
		/**
		 * 获取请求中的流水号字段
		 */
		RenroNiaSDK.getInstance();
		String llr_seqno_temp = (String) request_params.get("CnsmrSeqNo");
		if(!"".equals(llr_seqno_temp) && llr_seqno_temp!=null){
			// The original sequence number is replaced by the generated one before signing, so the
			// signature covers the new value.
			String string_llr_seqno = RenroNiaSDK.CnsmrSeqNoGenetor(llr_seqno_temp);
			if(string_llr_seqno == "null"){
				Map<String,Object> llrSeqNo_failed = new HashMap<String, Object>();
				llrSeqNo_failed.put("TxnReturnCode", "OPEN-E-20007");
				llrSeqNo_failed.put("TxnReturnMsg", "uid不能为空");
				// sendFlag marks a result built locally. processResponseMap returns such a map
				// without verifying it when it has no RsaSign.
				llrSeqNo_failed.put("sendFlag", "Y");
				return llrSeqNo_failed; 
			}else if(string_llr_seqno =="error"){
				Map<String,Object> llrSeqNo_failed = new HashMap<String, Object>();
				llrSeqNo_failed.put("TxnReturnCode", "OPEN-E-20005");
				llrSeqNo_failed.put("TxnReturnMsg", "流水号格式不正确");
				llrSeqNo_failed.put("sendFlag", "Y");
				return llrSeqNo_failed; 
			}else{
				request_params.put("CnsmrSeqNo", string_llr_seqno);
			}
		}else{
			Map<String,Object> llrSeqNo_failed = new HashMap<String, Object>();
			llrSeqNo_failed.put("TxnReturnCode", "OPEN-E-20008");
			llrSeqNo_failed.put("TxnReturnMsg", "流水号不能为空或字段名格式错误");
			return llrSeqNo_failed; 
		}
		
		request_params.put(SdkConstants.applicationIdKey, sdkConfig.getAppid());
		request_params.put(SdkConstants.sdkTypeKey, "api");
		request_params.put(SdkConstants.appAccessTokenKey, sdkConfig.getAppAccessToken());
		request_params.put(SdkConstants.requestModeKey, "sdk");
		request_params.put(SdkConstants.sdkSeidKey, getHostIdentifier());
		request_params.put(SdkConstants.txnTimeKey, generateTimestamp());
		request_params.put(SdkConstants.apiVersionNoKey, SdkConfig.version);
		request_params.put(SdkConstants.sdkVersionNoKey, "1.0.8");
		
		JSONObject protocol_body_building = new JSONObject(request_params);
		JSONObject protocol_body_sign_format = JSONObject.parseObject(protocol_body_building.toJSONString());
		String sign = CertSignUtil.getInstance().signJsonWithKey(protocol_body_sign_format,sdkConfig.getKeypath());
		request_params.put(SdkConstants.rsaSignKey, sign);
		
		return request_params;
	}
	
	
	/**
	 * SDK内部API调用，生成request_params Map，for APP_TO_SERVER
	 */
	public static Map<String, Object> buildAppRequestParams(Object o,String appID,String appAccessToken) {		
		/**
		 * 将请求参数对象转换为Map类型
		 */
		Map<String, Object> request_params = beanToMap(o);

		/**
		 * 获取请求中的流水号字段
		 */
		RenroNiaSDK.getInstance();
		String CnsmrSeqNo = (String) request_params.get("CnsmrSeqNo");
		
		if("".equals(CnsmrSeqNo) || CnsmrSeqNo==null) {
			Map<String,Object> CnsmrSeqNo_failed = new HashMap<String, Object>();
			CnsmrSeqNo_failed.put("TxnReturnCode", "OPEN-E-20008");
			CnsmrSeqNo_failed.put("TxnReturnMsg", "流水号不能为空或流水字段名书写错误");
			return CnsmrSeqNo_failed;
		}
		
		request_params.put(SdkConstants.applicationIdKey, appID);
		request_params.put(SdkConstants.sdkTypeKey, "api");
		request_params.put(SdkConstants.appAccessTokenKey, appAccessToken);
		request_params.put(SdkConstants.requestModeKey, "sdk");
		request_params.put(SdkConstants.sdkSeidKey, getHostIdentifier());
		request_params.put(SdkConstants.txnTimeKey, generateTimestamp());
		request_params.put(SdkConstants.apiVersionNoKey, SdkConfig.version);
		request_params.put(SdkConstants.sdkVersionNoKey, "1.0.8");
		
		JSONObject protocol_body_building = new JSONObject(request_params);
		JSONObject protocol_body_sign_format = JSONObject.parseObject(protocol_body_building.toJSONString());
		// The app variants take the app id and token as arguments and sign without a key path from
		// a ConfigBean.
		String sign = CertSignUtil.getInstance().signJson(protocol_body_sign_format);
		request_params.put(SdkConstants.rsaSignKey, sign);
		
		return request_params;
	}
	
	/**
	 * SDK内部API调用，生成request_params Map，for APP_TO_SERVER，并重新生成流水号
	 */
	public static Map<String, Object> buildAppRequestParamsWithNewSeqNo(Object o,String appID,String appAccessToken) {		
		/**
		 * 将请求参数对象转换为Map类型
		 */
		Map<String, Object> request_params = beanToMap(o);

		/**
		 * 获取请求中的流水号字段
		 */
		RenroNiaSDK.getInstance();
		String llr_seqno_temp = (String) request_params.get("CnsmrSeqNo");
		if(!"".equals(llr_seqno_temp) && llr_seqno_temp!=null){
			String string_llr_seqno = RenroNiaSDK.CnsmrSeqNoGenetor(llr_seqno_temp);
			if(string_llr_seqno == "null"){
				Map<String,Object> llrSeqNo_failed = new HashMap<String, Object>();
				llrSeqNo_failed.put("TxnReturnCode", "OPEN-E-20007");
				llrSeqNo_failed.put("TxnReturnMsg", "uid不能为空");
				llrSeqNo_failed.put("sendFlag", "Y");
				return llrSeqNo_failed; 
			}else if(string_llr_seqno =="error"){
				Map<String,Object> llrSeqNo_failed = new HashMap<String, Object>();
				llrSeqNo_failed.put("TxnReturnCode", "OPEN-E-20005");
				llrSeqNo_failed.put("TxnReturnMsg", "流水号格式不正确");
				llrSeqNo_failed.put("sendFlag", "Y");
				return llrSeqNo_failed; 
			}else{
				request_params.put("CnsmrSeqNo", string_llr_seqno);
			}
		}else{
			Map<String,Object> llrSeqNo_failed = new HashMap<String, Object>();
			llrSeqNo_failed.put("TxnReturnCode", "OPEN-E-20008");
			llrSeqNo_failed.put("TxnReturnMsg", "流水号不能为空或流水字段名书写错误");
			llrSeqNo_failed.put("sendFlag", "Y");
			return llrSeqNo_failed; 
		}

		
		request_params.put(SdkConstants.applicationIdKey, appID);
		request_params.put(SdkConstants.sdkTypeKey, "api");
		request_params.put(SdkConstants.appAccessTokenKey, appAccessToken);
		request_params.put(SdkConstants.requestModeKey, "sdk");
		request_params.put(SdkConstants.sdkSeidKey, getHostIdentifier());
		request_params.put(SdkConstants.txnTimeKey, generateTimestamp());
		request_params.put(SdkConstants.apiVersionNoKey, SdkConfig.version);
		request_params.put(SdkConstants.sdkVersionNoKey, "1.0.8");
		
		JSONObject protocol_body_building = new JSONObject(request_params);
		JSONObject protocol_body_sign_format = JSONObject.parseObject(protocol_body_building.toJSONString());
		String sign = CertSignUtil.getInstance().signJson(protocol_body_sign_format);
		request_params.put(SdkConstants.rsaSignKey, sign);
		
		return request_params;
	}
	
	private static String generateTimestamp(){
		long timestamp = System.currentTimeMillis();
		Date date = new Date(timestamp);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		// 14 digits plus a fixed "000" give 17 characters. The millisecond part is always zero,
		// and the JVM default time zone is used.
		return format.format(date)+"000";
	}
	
	
	//由进程号与主机名拼接而成的标识
	private static String getHostIdentifier(){
		String hostIdentifier = "";	
		String processName = ManagementFactory.getRuntimeMXBean().getName();
		// Keeps the text before the first '@'. If there is no '@', the whole runtime name is used.
		String processID = processName.split("@")[0];
		String hostName = "";
		try {
			InetAddress addr;
			addr = InetAddress.getLocalHost();
			hostName = addr.getHostName(); 
		} catch (UnknownHostException e) {
			// If lookup fails, hostName stays empty and the identifier is only the process part.
			e.printStackTrace();
		}
		hostIdentifier += processID;
		// No separator is used, e.g. "1234" and "srv1" give "1234srv1".
		hostIdentifier += hostName;
		return hostIdentifier;
	}
	
	
	/**
	 * Modifies and returns the given map. A new map is returned only when verification fails.
	 */
	public static Map<String, Object> processResponseMap(Map<String, Object> map) {
		Map<String,Object> result = map;
		String sign = null;
		if (map.containsKey("RsaSign")) {
			sign = String.valueOf(map.get("RsaSign"));
			// RsaSign, errorCode and errorMsg are removed before verifying, so the signature is
			// checked over the remaining fields only.
			map.remove("RsaSign");
		}
		String errorCode = null;
		if (map.containsKey("errorCode")) {
			errorCode = String.valueOf(map.remove("errorCode"));
		}
		String errorMsg = null;
		if (map.containsKey("errorMsg")) {
			errorMsg = String.valueOf(map.remove("errorMsg"));
		}

		/*出现异常返回交易失败信息，请查看TxnReturnMsg中返回错误内容*/
		if(sign==null && map.get("sendFlag")!=null) {
			result.put("TxnReturnCode",errorCode);
			result.put("TxnReturnMsg",errorMsg);
			result.remove("sendFlag");
			return result;
		}
		
		if(sign!=null) {
			boolean sign_verify = CertSignUtil.getInstance().verifyJson(map, sign);
			if (!sign_verify) {
				// On a failed check, the response content is dropped, and only the failure code
				// and message are returned.
				result = new HashMap<String, Object>();
				result.put("TxnReturnCode", "OPEN-E-200001");
				result.put("TxnReturnMsg", "SDK返回数据验签失败");
			}
		}else if(errorCode!=null) {    //给到error返回
			result.put("TxnReturnCode",errorCode);
			result.put("TxnReturnMsg",errorMsg);
		}else {  //error和sign都没有获取到的情况
			// A response with neither a signature nor errorCode is treated as a failure.
			result.put("TxnReturnCode", "OPEN-E-200002");
			result.put("TxnReturnMsg", "未获取到返回数据签名串");
		}
		return result;
	}
	
	
    @SuppressWarnings("unchecked")  
    private static Map<String,Object> beanToMap(Object obj){  
        // A null bean gives null, not an empty map.
        if(obj == null){  
            return null;  
        }  
        Map<String,Object> map = new HashMap<String,Object>();  
        try{  
            Class<? extends Object> temp_obj_class = obj.getClass();
            // Walks superclasses so inherited fields are included. Superclass values are added
            // after the subclass ones.
            while(temp_obj_class != null){
                Field[] fileds = temp_obj_class.getDeclaredFields();
	            for(int i=0;i<fileds.length;i++){  
	            	Field f = fileds[i];  
	                String fieldname = f.getName();  
	                StringBuffer methodName = new StringBuffer("get");  
	                methodName.append(fieldname.substring(0,1).toUpperCase());  
	                methodName.append(fieldname.substring(1));  
	                Method m;
	                try {
	                    // Only a public no-argument getter named get plus the capitalised field
	                    // name is used. Fields without one, including those with only an "is"
	                    // getter, are skipped.
	                    m = obj.getClass().getMethod(methodName.toString());
	                } catch (NoSuchMethodException e) {
	                    continue;
	                }
	                Object value = m.invoke(obj); 
	                map.put(fieldname,value);
	            }
	            temp_obj_class = temp_obj_class.getSuperclass();
            }
            
        }catch(Exception e){  
            // Any other failure is logged and the partly filled map is returned.
            log.error("Object trans to bean Error {}",e);  
        }  
        return map;  
    }
    
}
