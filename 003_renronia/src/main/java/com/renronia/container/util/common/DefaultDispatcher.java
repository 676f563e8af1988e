/*
 * A producer/consumer queue. enqueue adds an element from any thread and wakes the consumer, and
 * drainLoop polls elements and prints each to standard output until stop is called. One lock
 * guards the LinkedList and also serves as the wait/notify monitor. The stop flag is atomic, so
 * drainLoop can read it without holding the lock.
 */
package com.renronia.container.util.common;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DefaultDispatcher<T> implements Dispatcher<T> {

    private final Object lock = new Object();
	
    private Queue<T> queue = null;
    
    private AtomicBoolean stopped = new AtomicBoolean(false);

    public DefaultDispatcher() {
    	queue = new LinkedList<T>();
	}

    @Override
    public void enqueue(T element) {
	synchronized (lock) {
	    queue.add(element);
	    lock.notify();
	}
    }

	/*
	 * 循环取出并打印元素，队列为空时等待，直到停止
	 */
    @Override
    public void drainLoop() {
	while (!stopped.get()) {
	    T element = null;
	    
	    synchronized (lock) {
	    	element = queue.poll();
	    }
	    
	    if (element == null) {
	    	synchronized (lock) {
	    		try {
	    			// Emptiness and the stop flag are checked again under the lock before waiting.
	    			// An enqueue or stop that happens between the poll and this point therefore is
	    			// not missed. After an interrupt, the trace is printed and the loop goes on.
	    			if (queue.isEmpty() && !stopped.get()) {
	    				lock.wait();
	    			}
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	continue;
	    }
	    printElement(element);
	}
    }

	@Override
	public void stop() {
	stopped.set(true);
	synchronized (lock) {
	    lock.notify();
	}
    }
	
    private static void printElement(Object element) {
		System.out.println(new StringBuilder("On march element: ").append(element));
    }
}
