/*
 * Static helpers that turn objects into JSON text and parse JSON text into beans, lists or
 * String-keyed maps through fastjson.
 */
package com.renronia.sdk.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.renronia.sdk.exception.SdkException;
import com.renronia.sdk.exception.ErrorCode;

import java.util.List;
import java.util.Map;

public class RenroNiaJsonUtils {
	
	public static String createJsonString(Object value)throws Exception {
		return JSON.toJSONString(value);
	}

	public static <T> T getObject(String json, Class<T> c) throws Exception {
		return JSON.parseObject(json, c);
	}

	public static <T> List<T> getListObject(String json, Class<T> c) throws Exception {
		return JSON.parseArray(json, c);
	}

	/**
	 * Parse failures propagate to the caller; getMapObj builds the same map type but converts
	 * failures.
	 */
	public static Map<String, Object> getMapStr(String json) throws Exception {
		return JSON.parseObject(json, new TypeReference<Map<String, Object>>() {
		});
	}

	/**
	 * Any exception from parsing is rethrown as an unchecked SdkException carrying JSONPASE_ERROR,
	 * without passing on the original exception.
	 */
	public static Map<String, Object> getMapObj(String json){
		try {
			return JSON.parseObject(json, new TypeReference<Map<String, Object>>() {
			});
		} catch (Exception e) {
			throw new SdkException(ErrorCode.JSONPASE_ERROR);
		}
	}

	/**
	 * Expects a top-level JSON array of objects, each returned as a String-keyed map.
	 */
	public static List<Map<String, Object>> getListMap(String json) throws Exception {
		return JSON.parseObject(json, new TypeReference<List<Map<String, Object>>>() {
		});
	}

}
