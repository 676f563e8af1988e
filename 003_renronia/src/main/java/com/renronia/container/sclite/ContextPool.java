/*
 * Keeps a shared queue of reusable RequestContext objects, prefilled at construction with 10000
 * SessionContext instances. acquire takes from the queue while the availableCount counter is
 * positive and otherwise builds a fresh SessionContext. release returns a context only while the
 * counter is below maxSize. Both paths go by the counter, not the queue size.
 */
package com.renronia.container.sclite;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.renronia.container.core.sclite.RequestContext;

public class ContextPool {

    private ConcurrentLinkedQueue<RequestContext> contextQueue = null;
    private static ContextPool instance = null;
    private int maxSize = 200;
    private AtomicInteger availableCount = new AtomicInteger();

    /**
     * Seeded with the construction time in milliseconds. Each getAndIncrement yields the next
     * consecutive id, so prefilled and overflow contexts share one numbering.
     */
    private static AtomicLong sequence = new AtomicLong();

    private static final Log log = LogFactory.getLog(ContextPool.class);

    static ContextPool getInstance() {
        if (instance == null) {
            instance = new ContextPool();
        }
        return instance;
    }

    private ContextPool() {
        super();

        synchronized (this) {
            contextQueue = new ConcurrentLinkedQueue<RequestContext>();
            // Replaces the field's initial 200, so the counter and the prefill loop both use
            // 10000.
            maxSize = 10000;
            availableCount.set(maxSize);

            if (log.isDebugEnabled()) {
                log.debug("Initializing context pool, the maxsize is " + maxSize);
            }

            sequence.set(System.currentTimeMillis());
            for (int i = 0; i < maxSize; i++) {
                contextQueue.offer(new SessionContext(this, String.valueOf(sequence.getAndIncrement())));
            }
        }
    }

    private void setMaxSize(int size) {
        this.maxSize = size;
        availableCount.set(size);
    }

    public final RequestContext acquire() {
        RequestContext ret = null;

        if (availableCount.get() > 0) {
            availableCount.decrementAndGet();
            ret = contextQueue.poll();
        }

        if (ret != null) {
            return ret;
        } else {
            if (log.isWarnEnabled()) {
                log.warn("ContextPool is now empty, create a new one");
            }
            ret = new SessionContext(this, String.valueOf(sequence.getAndIncrement()));
            return ret;
        }
    }

    public final void release(RequestContext context) {
        // Once matching releases bring the counter back to 10000, any further release is dropped
        // rather than queued, which caps the pool at maxSize.
        if (availableCount.get() < maxSize) {
            contextQueue.offer(context);
            availableCount.incrementAndGet();
        }
    }
}
