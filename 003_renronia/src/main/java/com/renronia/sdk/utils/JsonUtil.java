package com.renronia.sdk.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.renronia.sdk.exception.ErrorCode;
import com.renronia.sdk.exception.SdkException;

import java.util.List;
import java.util.Map;

/**
 * This class is for the conversion between java map structure and json string
 * with fast json.
 */
public final class JsonUtil {

	/**
	 * To json format string from given object.
	 *
	 * @param value
	 *            The data
	 * @return Json string
	 * @throws Exception
	 *             Exception
	 */
	private static String toJson(Object value) throws Exception {
		return JSON.toJSONString(value);
	}

	/**
	 * Initialize java object from the given json string and class type.
	 * 
	 * @param context
	 *            The json string
	 * @param _class
	 *            The java class
	 * @return The target java object
	 * @throws Exception
	 *             Exception
	 */
	private static <T> T parseObject(String context, Class<T> _class)
			throws Exception {
		return JSON.parseObject(context, _class);
	}

	/**
	 * Parse java array from the given json string and class type.
	 * 
	 * @param context
	 *            The json string
	 * @param _class
	 *            The java class
	 * @return The target array object
	 * @throws Exception
	 *             Exception
	 */
	private static <T> List<T> parseArray(String context, Class<T> _class)
			throws Exception {
		return JSON.parseArray(context, _class);
	}

	/**
	 * Parse java map from given json string.
	 * 
	 * @param context
	 *            The json string
	 * @return The target map structure
	 * @throws Exception
	 *             Exception
	 */
	private static Map<String, Object> parseMap(String context)
			throws Exception {
		// The anonymous TypeReference subclass keeps the generic type Map<String, Object> at
		// runtime. Without the braces, fastjson would only see the erased type.
		return JSON.parseObject(context,
				new TypeReference<Map<String, Object>>() {
				});
	}

	/**
	 * Parse java map from given json string, wrapping any failure in an SdkException.
	 * 
	 * @param context
	 *            The json string
	 * @return The target map structure
	 * @throws SdkException
	 *             If the json string can not be parsed
	 */
	public static Map<String, Object> toMap(String context) {
		// Any parse failure becomes SdkException with JSONPASE_ERROR. The underlying exception is
		// not attached, so only the error code reaches the caller.
		try {
			return JSON.parseObject(context,
					new TypeReference<Map<String, Object>>() {
					});
		} catch (Exception e) {
			throw new SdkException(ErrorCode.JSONPASE_ERROR);
		}
	}

	/**
	 * Parse java list of maps structure from the given json string.
	 * 
	 * @param context
	 *            The json string
	 * @return The target list of maps
	 * @throws Exception
	 *             Exception
	 */
	@SuppressWarnings({ "uncheck" })
	private static List<Map<String, Object>> parseListOfMaps(String context)
			throws Exception {
		// As in parseMap, the subclass carries List<Map<String, Object>>, so each element is built
		// as a String-keyed map.
		return JSON.parseObject(context,
				new TypeReference<List<Map<String, Object>>>() {
				});
	}
}
