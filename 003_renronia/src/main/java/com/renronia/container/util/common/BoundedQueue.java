/*
 * Wraps a fixed-capacity ArrayBlockingQueue. Offers never block, polls wait up to a per-instance
 * timeout, and drain empties the queue into an array. The capacity and timeout are fixed when the
 * instance is constructed.
 */
package com.renronia.container.util.common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 限制队列长度、并指定从队列中获取数据超时时间的有界队列
 */
public class BoundedQueue<T> {

    private static Log log = LogFactory.getLog(BoundedQueue.class);

    private final static int DEFAULT_SIZE = 50;

    private final static int DEFAULT_TIMEOUT = 1000;

    private BlockingQueue<T> queue = null;

    private int capacity = DEFAULT_SIZE;

    private long timeoutMillis = DEFAULT_TIMEOUT;

    private static BoundedQueue createDefault() {
        return new BoundedQueue(DEFAULT_SIZE, DEFAULT_TIMEOUT);
    }

    private static BoundedQueue createWithCapacity(int capacity) {
        return new BoundedQueue(capacity, DEFAULT_TIMEOUT);
    }

    private static BoundedQueue createWithTimeout(int capacity, long timeoutMillis) {
        return new BoundedQueue(capacity, timeoutMillis);
    }

    private BoundedQueue(int capacity, long timeoutMillis) {
        this.capacity = capacity;
        this.timeoutMillis = timeoutMillis;
        // ArrayBlockingQueue throws IllegalArgumentException when the capacity is below 1.
        this.queue = new ArrayBlockingQueue<T>(this.capacity);
    }

    private boolean offer(T item) {
        // Returns false at once when the queue is full instead of waiting for space.
        return queue.offer(item);
    }

    private boolean remove(T item) {
        // Removes at most one element that equals the item, and reports whether one was found.
        return queue.remove(item);
    }

    private T poll() {
        T item = null;
        try {
            // Returns null if nothing arrives within timeoutMillis.
            item = queue.poll(this.timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interruptedException) {
            // An interrupt is reported the same way as a timeout, as a null result.
            item = null;
        }
        return item;
    }

    private int size() {
        return queue.size();
    }

    /**
     * 取出队列中的全部元素，以数组返回
     * @return
     */
    private Object[] drain() {
        List<T> list = new ArrayList<T>();
        // Only drain takes this lock, so concurrent drains run one at a time, while offer and poll
        // can still run alongside them.
        synchronized (this) {
            T item = null;
            // The loop stops at the first null poll. On an empty queue that takes the full
            // timeout, so with the defaults each drain waits at least 1000 ms before returning.
            while ((item = poll()) != null)
                list.add(item);
        }
        // Returns Object[] rather than T[]. If nothing was polled, the array is empty.
        return list.toArray();
    }

}
