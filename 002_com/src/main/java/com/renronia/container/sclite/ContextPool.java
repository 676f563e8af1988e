/*
 * Keeps one shared pool of reusable contexts, built on the first getInstance call and filled with
 * 10000 contexts whose serials count up from the current time in milliseconds. create hands out a
 * queued context while the counter shows one is free and otherwise builds a new one. release
 * queues a context again only while the counter is below the cap.
 */
package com.renronia.container.sclite;

import com.renronia.container.core.sclite.IBaseContext;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * sclite 基础容器池，直接由静态方法调用
 */
public class ContextPool {

	/**
	 * 上下文信息池
	 */
	private ConcurrentLinkedQueue<IBaseContext> contexts = null;
	
	private static ContextPool ctxPool = null;
	
	private int MAX_SIZE = 200;
	
	/**
	 * Count of contexts taken to be in the queue; create and release change it together with the
	 * queue under the instance lock.
	 */
	private AtomicInteger poolSize = new AtomicInteger();
	
	/**
	 * Static, so serials keep rising across contexts made by the constructor and by create.
	 */
	private static AtomicLong serial = new AtomicLong();
	
	private static final Log log = LogFactory.getLog(ContextPool.class);

	static synchronized ContextPool getInstance() {
		if (ctxPool == null) {
			ctxPool = new ContextPool();
		}
		return ctxPool;
	}
	
	private ContextPool() {
		synchronized (this) {
			contexts = new ConcurrentLinkedQueue<IBaseContext>();

			MAX_SIZE = 10000;

			poolSize.set(MAX_SIZE);

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder()
						.append("Initializing context pool, the maxsize is ")
						.append(MAX_SIZE).toString());
			}
			serial.set(System.currentTimeMillis());
			for (int i = 0; i < MAX_SIZE; i++) {
				contexts.offer(new PoolableBaseContext(this, new StringBuilder()
						.append(serial.getAndIncrement()).toString()));
			}
		}
	}

	/**
	 * Resets the counter to size without adding to or draining the queue.
	 */
	public void setPoolSize(int size) {
		MAX_SIZE = size;
		poolSize.set(size);
	}
	
	public synchronized IBaseContext create() {
		IBaseContext ret = null;
		if (poolSize.get() > 0) {
			poolSize.decrementAndGet();
			ret = contexts.poll();
		}

		if (ret != null) {
			return ret;
		} else {
			if (log.isWarnEnabled()) {
				log.warn("ContextPool is now empty, create a new one");
			}
		}
		
		ret = new PoolableBaseContext(this, new StringBuilder().append(
				serial.getAndIncrement()).toString());
		return ret;
	}
	
	public synchronized void release(IBaseContext context) {
		// Once the count reaches MAX_SIZE, a returned context is not queued and is simply dropped.
		if (poolSize.get() < this.MAX_SIZE) {
			contexts.offer(context);
			poolSize.incrementAndGet();
		}
	}
}
