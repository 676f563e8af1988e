/*
 * Static entry points returning the shared ContextPool singleton and new EmbeddedContext objects
 * typed as IEmbeddedContext.
 */
package com.renronia.container.sclite;

import com.renronia.container.core.sclite.trans.IEmbeddedContext;
import com.renronia.container.sclite.trans.EmbeddedContext;

public class ScliteFactory {

	/**
	 * 为sclite提供对象池
	 */
	public static ContextPool getContextPool() {
		return ContextPool.getInstance();
	}

	/**
	 * 获得嵌入式对象类
	 */
	public static IEmbeddedContext newEmbeddedContext() {
		// Each call builds a new context that does not come from the pool.
		return new EmbeddedContext();
	}
}
