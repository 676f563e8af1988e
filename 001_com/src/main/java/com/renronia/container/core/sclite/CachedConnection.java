/*
 * Per-request attribute store; get returns the stored value cast to whatever type the caller
 * expects.
 */
package com.renronia.container.core.sclite;

/**
 * 请求上下文：按键保存请求属性（originalData、HTTP_HEADERS、HTTP_COOKIES、httpurl、protocolID、HTTP_METHOD）
 */
public interface CachedConnection {

	public <T> T get(String key);

	public void put(String key, Object value);
}
