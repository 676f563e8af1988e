/*
 * Posts JSON maps or raw bytes over HTTP through the container's protocol connectors and returns
 * the response body as a string. Each public send method takes a CachedConnection from the shared
 * ContextProvider, stores a header line under "HTTP_HEADERS" and the body under "originalData",
 * then hands the resolved URL and that context to sendViaConnector. That method reuses a connector
 * registered for the exact URL; on a miss it clones the configuration of the protocol named by the
 * context's "protocolID", points the clone at the URL and starts it. Send failures come back as a
 * JSON string with errorCode and errorMsg rather than as an exception.
 */
package com.renronia.sdk.utils;

import com.alibaba.fastjson.JSONObject;
import com.renronia.container.core.sclite.CachedConnection;
import com.renronia.container.protocol.ProtocolConnector;
import com.renronia.container.protocol.config.ProtocolConfigManager;
import com.renronia.container.protocol.http.AdvancedParams;
import com.renronia.container.protocol.http.HTTPBaseConfig;
import com.renronia.container.protocol.http.HTTPProtocolConfig;
import com.renronia.container.protocol.http.SecurityConfig;
import com.renronia.container.protocol.http.client.HTTPClientConnector;
import com.renronia.container.sclite.ContextProvider;
import com.renronia.container.sclite.ScliteFactory;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.sdk.common.SdkConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpClientUtils {

	private static Log log = LogFactory.getLog(HttpClientUtils.class);

	/**
	 * Guards the lookup, create and register sequence in sendViaConnector, so that sequence for a
	 * given URL runs in one thread at a time.
	 */
	private static Object lock = new Object();

	/**
	 * Shared by all instances; every send asks it for the CachedConnection that carries headers
	 * and body to the connector.
	 */
	private static ContextProvider contextProvider = ScliteFactory.getProvider();

	/**
	 * 指定编码发送json格式请求串，且返回json格式串结果
	 * 
	 * @param url
	 * @param jsonObj
	 * @param encoding
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private String sendEncoded(final String url, Map<String, Object> jsonObj, String encoding)
			throws UnsupportedEncodingException {
		CachedConnection context = contextProvider.getConnection();
		// The header value is "key:value"; if the map has no application id entry, StringBuilder
		// appends the text "null" as the value.
		context.put("HTTP_HEADERS", new StringBuilder().append(SdkConstants.applicationIdKey).append(":")
				.append(jsonObj.get(SdkConstants.applicationIdKey)).toString());
		// An unknown charset name makes getBytes throw, and this method passes that exception to
		// its caller instead of returning null.
		context.put("originalData", new JSONObject(jsonObj).toString().getBytes(encoding));
		if (log.isInfoEnabled()) {
			log.info(resolveUrl(url) + "==request----->" + new JSONObject(jsonObj).toString());
		}
		String responseText = sendViaConnector(resolveUrl(url), context);
		if (log.isInfoEnabled()) {

			log.info(resolveUrl(url) + "==response----->" + responseText);
		}
		return responseText;
	}

	/**
	 * 以utf-8编码发送json格式请求串, 并返回json格式串结果
	 */
	public final String postJson(final String url, Map<String, Object> jsonObj) {

		try {
			final String encoding = "utf-8";
			Map<String, Object> map = jsonObj;
			final String uri = url;
			CachedConnection context = contextProvider.getConnection();
			context.put("HTTP_HEADERS", new StringBuilder().append(SdkConstants.applicationIdKey).append(":")
					.append(map.get(SdkConstants.applicationIdKey)).toString());
			// After logging the exception, the catch below returns null instead of a response
			// string, so callers must handle a null result.
			context.put("originalData", new JSONObject(map).toString().getBytes(encoding));
			if (log.isInfoEnabled()) {
				log.info(resolveUrl(uri) + "==request----->" + new JSONObject(map).toString());
			}
			String responseText = sendViaConnector(resolveUrl(uri), context);
			if (log.isInfoEnabled()) {
				log.info(resolveUrl(uri) + "==response----->" + responseText);
			}
			return responseText;
		} catch (UnsupportedEncodingException e) {
			if (log.isInfoEnabled()) {
				log.info("the data encoding error", e);
			}
			return null;
		}
	}

	/**
	 * 发送二进制串
	 * 
	 * @param url
	 * @param data
	 * @param headdata
	 * @return
	 */
	public final String postBytes(final String url, byte[] data, JSONObject headdata) {

		CachedConnection context = contextProvider.getConnection();
		// The whole JSON header object is sent as one "headdata:<json>" header line; a null
		// headdata fails here with a NullPointerException.
		context.put("HTTP_HEADERS", new StringBuilder().append("headdata:").append(headdata.toString())
				.toString());
		context.put("originalData", data);
		if (log.isInfoEnabled()) {

			// Decoding with the platform default charset affects only the log text; the bytes sent
			// are the original array.
			log.info(resolveUrl(url) + "==request----->" + new String(data));
		}
		String responseText = sendViaConnector(resolveUrl(url), context);
		if (log.isInfoEnabled()) {

			log.info(resolveUrl(url) + "==response----->" + responseText);
		}
		return responseText;
	}

	/**
	 * 解析应答中的错误码，并原样返回应答
	 * 
	 * @param ret
	 * @return
	 */
	private static String checkError(String ret) {
		Map<String, Object> remap = JsonUtils.parseMapSafe(ret);
		remap.get("errorCode");
		return ret;
	}

	/**
	 * 通过connector发送请求
	 * 
	 * @param uri
	 * @param context
	 * @return
	 */
	private String sendViaConnector(String uri, CachedConnection context) {
		String ret = null;
		// The protocol for "protocolID" serves only as a configuration template when no connector
		// is yet registered for this URL.
		ProtocolConnector connector = ProtocolConfigManager.getProtocol(context.get("protocolID"));
		ProtocolConnector realConnector;

		synchronized (lock) {
			// Connectors are keyed by the full resolved URL, so each distinct URL gets its own
			// connector and its own copied configuration.
			realConnector = ProtocolConfigManager.getConnector(uri);
			if (realConnector == null) {
				ProtocolConnector httpc = new HTTPClientConnector();
				try {
					/* 对配置文件进行封装 */
					HTTPProtocolConfig oldConfig = (HTTPProtocolConfig) connector.getConfig();
					HTTPProtocolConfig newConfig = new HTTPProtocolConfig();
					// BeanUtils.copyProperties copies property references, so newConfig would
					// share its sub-configs with the template; copyConfig swaps in separate copies
					// so setUri below does not rewrite the template's request URI.
					BeanUtils.copyProperties(newConfig, oldConfig);
					copyConfig(newConfig, oldConfig);
					if (log.isDebugEnabled()) {
						log.debug("配置复制成功");
					}
					httpc.setStarted(false);
					httpc.setConfig(newConfig);
					((HTTPProtocolConfig) httpc.getConfig()).getReqConfig().setUri(uri);
					if (log.isDebugEnabled()) {
						log.debug("配置....");
					}
					httpc.start();
				} catch (Exception e) {
					if (log.isErrorEnabled()) {
						log.error("protocol start failed !", e);
					}
				}
				// Only a started connector is registered; an unstarted one serves just this call,
				// and the next call to the same URL tries to build it again.
				realConnector = httpc.isStarted() ? ProtocolConfigManager.registerConnector(uri, httpc) : httpc;
			}
		}
		try {
			// The send runs outside the lock, so slow responses do not block other threads from
			// looking up connectors.
			ret = (String) realConnector.send(context);
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error(new StringBuilder().append("Send and receive message failed !").append(e.toString())
						.toString());
			}
			// The error is chosen from the message text, in order: a message containing "413"
			// gives OPEN-E-20001 even if it also contains "500", then "500" gives OPEN-E-20002, an
			// exact "Read timed out" gives OPEN-E-20003, and anything else OPEN-E-20004; every
			// IOException result carries sendFlag "Y".
			if (e.getMessage() != null && e.getMessage().contains("413")) {
				Map<String, Object> jsonReturn = new HashMap<String, Object>();
				jsonReturn.put("sendFlag", "Y");
				jsonReturn.put("errorCode", "OPEN-E-20001");
				jsonReturn.put("errorMsg", new StringBuilder().append("报文超过限制2M，请缩短报文长度重试").append(e.getMessage())
						.toString());
				return new JSONObject(jsonReturn).toJSONString();
			} else if (e.getMessage() != null && e.getMessage().contains("500")) {
				Map<String, Object> jsonReturn = new HashMap<String, Object>();
				jsonReturn.put("sendFlag", "Y");
				jsonReturn.put("errorCode", "OPEN-E-20002");
				jsonReturn.put("errorMsg", new StringBuilder().append("服务器拒绝访问").append(e.getMessage())
						.toString());
				return new JSONObject(jsonReturn).toJSONString();
			} else if ("Read timed out".equals(e.getMessage())) {
				Map<String, Object> jsonReturn = new HashMap<String, Object>();
				jsonReturn.put("sendFlag", "Y");
				jsonReturn.put("errorCode", "OPEN-E-20003");
				jsonReturn.put("errorMsg", "读取超时,请确认原交易状态");
				return new JSONObject(jsonReturn).toJSONString();
			} else {
				Map<String, Object> jsonReturn = new HashMap<String, Object>();
				jsonReturn.put("sendFlag", "Y");
				jsonReturn.put("errorCode", "OPEN-E-20004");
				jsonReturn.put("errorMsg", new StringBuilder().append("通讯异常,请检查网络").append(e.getMessage())
						.toString());
				return new JSONObject(jsonReturn).toJSONString();
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(new StringBuilder().append("Send and receive message failed !").append(e.toString())
						.toString());
			}
			Map<String, Object> jsonReturn = new HashMap<String, Object>();
			jsonReturn.put("errorCode", "OPEN-E-20006");
			jsonReturn.put("errorMsg", new StringBuilder().append("服务器连接错误，详细请看日志").append(e.toString())
					.toString());
			return new JSONObject(jsonReturn).toJSONString();
		}
		// Null when the connector itself returns null.
		return ret;
	}

	/**
	 * 将源配置的各子配置复制一份后设置到新配置中
	 * 
	 * @param newConfig
	 * @param oldConfig
	 */
	private static void copyConfig(HTTPProtocolConfig newConfig, HTTPProtocolConfig oldConfig) {
		// Only the two reflection exceptions are caught here; any other exception from a copy
		// propagates to the caller's catch block.
		AdvancedParams oldAdvanced = oldConfig.getAdvancedParams();
		HTTPBaseConfig oldCommon = oldConfig.getCommonConfig();
		HTTPBaseConfig oldReq = oldConfig.getReqConfig();
		HTTPBaseConfig oldResp = oldConfig.getRespConfig();
		SecurityConfig oldSecurity = oldConfig.getSecurity();
		AdvancedParams newAdvanced = new AdvancedParams();
		HTTPBaseConfig newCommon = new HTTPBaseConfig();
		HTTPBaseConfig newReq = new HTTPBaseConfig();
		HTTPBaseConfig newResp = new HTTPBaseConfig();
		SecurityConfig newSecurity = new SecurityConfig();
		try {
			BeanUtils.copyProperties(newAdvanced, oldAdvanced);
			BeanUtils.copyProperties(newCommon, oldCommon);
			BeanUtils.copyProperties(newReq, oldReq);
			BeanUtils.copyProperties(newResp, oldResp);
			BeanUtils.copyProperties(newSecurity, oldSecurity);
			// The setters run only after all five copies succeed, so a failed copy leaves
			// newConfig holding the sub-configs it shares with the template.
			newConfig.setAdvancedParams(newAdvanced);
			newConfig.setCommonConfig(newCommon);
			newConfig.setRespConfig(newResp);
			newConfig.setReqConfig(newReq);
			newConfig.setSecurity(newSecurity);
		} catch (IllegalAccessException e) {
			if (log.isErrorEnabled()) {
				log.error(new StringBuilder().append("protocol copy params failed !").toString(), e);
			}
		} catch (InvocationTargetException e) {
			if (log.isErrorEnabled()) {
				log.error(new StringBuilder().append("protocol copy params failed !").toString(), e);
			}
		}
	}

	private static String resolveUrl(final String uri) {

		boolean flag = uri.startsWith("http") || uri.startsWith("https");
		return flag ? uri : new StringBuilder().append(SdkConfig.publicUrl).append(uri).toString();
	}

}
