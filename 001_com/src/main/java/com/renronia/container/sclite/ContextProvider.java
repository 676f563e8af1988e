/*
 * Hands out a new, empty request context on each call; nothing is pooled or reused.
 */
package com.renronia.container.sclite;

import com.renronia.container.core.sclite.CachedConnection;
import com.renronia.container.core.sclite.SimpleCachedConnection;

/**
 * 请求上下文的提供者
 */
public class ContextProvider {

	public CachedConnection getConnection() {
		return new SimpleCachedConnection();
	}
}
