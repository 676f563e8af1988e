package com.renronia.sdk.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.renronia.sdk.exception.ErrorCode;
import com.renronia.sdk.exception.SdkException;

import java.util.List;
import java.util.Map;

/**
 * json处理工具类
 */
public final class JsonUtils {
    /**
     * java对象转化成json字符串
     * @param obj o
     * @return string
     * @throws Exception jsonexception
     */
    private static String toJsonString(Object obj) throws Exception {
    	return JSON.toJSONString(obj);
    }

    /**
     * json字符串转化成java对象
     * @param json json
     * @param clazz clazz
     * @return t
     * @throws Exception e
     */
    private static <T> T parseAs(String json, Class<T> clazz) throws Exception {
    	return JSON.parseObject(json, clazz);
    }

    /**
     * 把字符串 [{}, {}]转成列表
     * @param json j
     * @param clazz clazz
     * @return t
     * @throws Exception e
     */
    private static <T> List<T> parseList(String json, Class<T> clazz) throws Exception {
    	return JSON.parseArray(json, clazz);
    }


    /**
     * json字符串转化成Map
     * @param json json
     * @return map
     * @throws Exception e
     */
    private static Map<String, Object> parseMap(String json) throws Exception {
    	return JSON.parseObject(json, new TypeReference<Map<String, Object>>() {
		}, new Feature[0]);
    }

    /**
     * 安全版json字符串转化成Map
     * @param json json
     * @return map
     */
    public static Map<String, Object> parseMapSafe(String json) {
        try{
            return JSON.parseObject(json, new TypeReference<Map<String, Object>>() {
            }, new Feature[0]);
        }catch (Exception e){
            throw new SdkException(ErrorCode.JSONPASE_ERROR);
        }
    }

    /**
     * json字符串转化成Map列表
     * @param json json
     * @return list
     * @throws Exception e
     */
    private static List<Map<String, Object>> parseMapList(String json) throws Exception {
    	return JSON.parseObject(json,  new TypeReference<List<Map<String, Object>>>() {
		}, new Feature[0]);
    }
}
