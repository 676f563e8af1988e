/*
 * Sends a parameter map as a JSON body through the container's client connectors and returns the
 * reply text. post picks UTF-8 and calls sendEncoded, which fills a pooled RequestContext with an
 * ApplicationID header and the encoded body and resolves relative paths against
 * SdkConfig.publicUrl. sendAndReceive then uses the connector registered for that URI. If none is
 * registered, it holds a shared lock, clones the configuration of the connector named by the
 * context's protocolID, points the clone at the URI, then starts and registers it. Send failures
 * come back as JSON strings with errorCode and errorMsg rather than as exceptions.
 */
package com.renronia.sdk.utils;

import com.alibaba.fastjson.JSONObject;
import com.renronia.container.protocol.ClientConnector;
import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.config.ConnectorRegistry;
import com.renronia.container.protocol.http.AdvancedParams;
import com.renronia.container.protocol.http.HTTPBaseConfig;
import com.renronia.container.protocol.http.HTTPProtocolConfig;
import com.renronia.container.protocol.http.SecurityConfig;
import com.renronia.container.protocol.http.client.HTTPClientConnector;
import com.renronia.container.sclite.ContextPatrol;
import com.renronia.container.sclite.ContextPool;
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

/**
 * The utility client of http based on sclite container.
 */
public class HttpClientUtil {

	private static Log log = LogFactory.getLog(HttpClientUtil.class);

	/**
	 * Shared by all instances so that only one thread at a time builds and registers a connector
	 * for a new URI.
	 */
	private static Object lock = new Object();

	private static ContextPool contextProvider = ContextPatrol.defaultPool();

	/**
	 * Communicate with server to send message
	 * 
	 * @param path
	 *            The path corresponding to sdk api
	 * @param params
	 *            The http parameters
	 * @param encoding
	 *            The request encoding
	 * @return The result of communication
	 */
	@SuppressWarnings({ "rawtypes" })
	private String sendEncoded(String path, Map<String, Object> params,
			String encoding) throws UnsupportedEncodingException {
		// prepare data for container and request
		String uri = path;
		RequestContext ctx = contextProvider.acquire();
		// The header value is the key, a colon and the params entry, e.g. "ApplicationID:"
		// followed by params.get("ApplicationID"); a missing entry is appended as "null".
		StringBuilder headers = new StringBuilder(
				SdkConstants.applicationIdKey).append(":").append(
				params.get(SdkConstants.applicationIdKey));
		ctx.setAttribute("HTTP_HEADERS", headers.toString());
		// The body is the whole params map serialized as JSON and turned into bytes in the
		// caller's encoding; a charset Java does not know throws UnsupportedEncodingException
		// here.
		byte[] buf = new JSONObject(params).toString().getBytes(encoding);
		ctx.setAttribute("originalData", buf);
		if (log.isInfoEnabled()) {
			log.info(resolveUrl(uri) + "==request----->"
					+ new JSONObject(params).toString());
		}
		String result = sendAndReceive(resolveUrl(uri), ctx);
		if (log.isInfoEnabled()) {
			log.info(resolveUrl(uri) + "==response----->" + result);
		}
		return result;
	}

	/**
	 * Communicate with server to send message encoded as utf-8
	 * 
	 * @param path
	 *            The path corresponding to sdk api
	 * @param params
	 *            The http parameters
	 * @return The result of communication
	 */
	public final String post(String path, Map<String, Object> params) {
		// The only checked failure is an unknown encoding, which is logged at info level and
		// turned into a null return.
		try {
			return sendEncoded(path, params, "utf-8");
		} catch (UnsupportedEncodingException e) {
			if (log.isInfoEnabled()) {
				log.info("the data encoding error", e);
			}
		}
		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String checkResult(String result) {
		Map map = JsonUtil.toMap(result);
		Object errorCodeObject = map.get("errorCode");
		return result;
	}

	/**
	 * Communicate with server to send message
	 * 
	 * @param uri
	 *            The uri corresponding to sdk api
	 * @param ctx
	 *            The request context
	 * @return The result of communication
	 */
	private String sendAndReceive(String uri, RequestContext ctx) {
		// The connector registered for the context's protocolID attribute serves only as a
		// template whose configuration is cloned for a URI that has no connector yet.
		ClientConnector connector = ConnectorRegistry
				.getByProtocolId((String) ctx.getAttribute("protocolID"));
		ClientConnector newConnector = ConnectorRegistry
				.getByUri(uri);
		if (newConnector == null) {
			synchronized (lock) {
				if (newConnector == null) {
					newConnector = new HTTPClientConnector();
					try {
						HTTPProtocolConfig oldConfig = (HTTPProtocolConfig) connector
								.getConfig();
						HTTPProtocolConfig config = new HTTPProtocolConfig();
						// copyProperties makes a shallow copy, so the nested request, response and
						// other configs would still be shared with the template; copyConfig
						// replaces them so that setting the URI below changes only the new
						// connector.
						BeanUtils.copyProperties(config, oldConfig);
						// copy the nested configs so the new connector does not share them
						copyConfig(config, oldConfig);

						if (log.isDebugEnabled()) {
							log.debug("配置复制成功");
						}
						newConnector.setStarted(false);
						newConnector.setConfig(config);

						((HTTPProtocolConfig) newConnector.getConfig())
								.getReqConfig().setUri(uri);
						if (log.isDebugEnabled()) {
							log.debug("配置....");
						}
						newConnector.start();
						// The connector that register returns is kept and used for the send.
						newConnector = ConnectorRegistry.register(uri,
								newConnector);

					} catch (Exception e) {
						if (log.isErrorEnabled()) {
							log.error("protocol start failed !", e);
						}
					}
				}
			}
		}
		try {
			// The reply is cast to String, so the connector's send must return text.
			return (String) newConnector.send(ctx);
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Send and receive message failed !" + e.toString());
			}
			// The checks run in order and the first match wins: a message containing "413" maps to
			// OPEN-E-20001 and one containing "500" to OPEN-E-20002. Only the exact text "Read
			// timed out" maps to OPEN-E-20003, and any other IOException maps to OPEN-E-20004; all
			// of these set sendFlag to "Y".
			if (e.getMessage().contains("413")) {
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("sendFlag", "Y");
				result.put("errorCode", "OPEN-E-20001");
				result.put(
						"errorMsg",
						"报文超过限制2M，请缩短报文长度重试"
								+ e.getMessage());
				return new JSONObject(result).toJSONString();
			}
			if (e.getMessage().contains("500")) {
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("sendFlag", "Y");
				result.put("errorCode", "OPEN-E-20002");
				result.put("errorMsg", "服务器拒绝访问" + e.getMessage());
				return new JSONObject(result).toJSONString();
			}
			if("Read timed out".equals(e.getMessage())){
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("sendFlag", "Y");
				result.put("errorCode", "OPEN-E-20003");
				result.put("errorMsg", "读取超时,请确认原交易状态");
				return new JSONObject(result).toJSONString();
			}			
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("sendFlag", "Y");
			result.put("errorCode", "OPEN-E-20004");	
			result.put("errorMsg", "通讯异常,请检查网络" + e.getMessage());
			return new JSONObject(result).toJSONString();
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Send and receive message failed !" + e.toString());
			}
			// Errors other than IOException map to OPEN-E-20006 and, unlike the branches above,
			// carry no sendFlag.
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("errorCode", "OPEN-E-20006");
			result.put("errorMsg", "服务器连接错误，详细请看日志" + e.toString());
			return new JSONObject(result).toJSONString();
		}

	}

	/**
	 * Copy protocol configuration.
	 * 
	 * @param config1
	 *            The target protocol configuration
	 * @param config2
	 *            The source protocol configuration
	 */
	private static void copyConfig(HTTPProtocolConfig config1,
			HTTPProtocolConfig config2) {
		AdvancedParams advanced = config2.getAdvancedParams();
		HTTPBaseConfig common = config2.getCommonConfig();
		HTTPBaseConfig req = config2.getReqConfig();
		HTTPBaseConfig resp = config2.getRespConfig();
		SecurityConfig security = config2.getSecurity();
		// Fresh nested beans are filled from config2's beans so that the two configurations share
		// no nested objects.
		AdvancedParams advanced1 = new AdvancedParams();
		HTTPBaseConfig common1 = new HTTPBaseConfig();
		HTTPBaseConfig req1 = new HTTPBaseConfig();
		HTTPBaseConfig resp1 = new HTTPBaseConfig();
		SecurityConfig security1 = new SecurityConfig();
		try {
			BeanUtils.copyProperties(advanced1, advanced);
			BeanUtils.copyProperties(common1, common);
			BeanUtils.copyProperties(req1, req);
			BeanUtils.copyProperties(resp1, resp);
			BeanUtils.copyProperties(security1, security);
			// The setters run only after all five copies succeed, so a copy that throws leaves
			// config1 holding the nested objects it had before the call; the error is only logged.
			config1.setAdvancedParams(advanced1);
			config1.setCommonConfig(common1);
			config1.setRespConfig(resp1);
			config1.setReqConfig(req1);
			config1.setSecurity(security1);
		} catch (IllegalAccessException e) {
			if (log.isErrorEnabled()) {
				log.error("protocol copy params failed !", e);
			}
		} catch (InvocationTargetException e) {
			if (log.isErrorEnabled()) {
				log.error("protocol copy params failed !", e);
			}
		}
	}

	/**
	 * Resolve url with params.
	 * 
	 * @param path
	 *            The current path
	 * @return The resolved url
	 */
	private static String resolveUrl(String path) {
		String uri = null;
		// Any path starting with "http" (which covers "https") is used as given; anything else is
		// appended to SdkConfig.publicUrl, so "/api/approveDev" becomes publicUrl followed by
		// "/api/approveDev".
		boolean b = path.startsWith("http") || path.startsWith("https");
		if (!b) {
			uri = SdkConfig.publicUrl + path;
		} else {
			uri = path;
		}
		return uri;
	}
}
