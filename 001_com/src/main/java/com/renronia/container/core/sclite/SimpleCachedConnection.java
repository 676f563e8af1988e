/*
 * Keeps request attributes in a plain, unsynchronized HashMap.
 */
package com.renronia.container.core.sclite;

import java.util.HashMap;
import java.util.Map;

/**
 * 以Map保存属性的请求上下文
 */
public class SimpleCachedConnection implements CachedConnection {

	private Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * The cast is unchecked: a missing key gives null, and a wrong type only fails with
	 * ClassCastException where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) attributes.get(key);
	}

	public void put(String key, Object value) {
		attributes.put(key, value);
	}
}
