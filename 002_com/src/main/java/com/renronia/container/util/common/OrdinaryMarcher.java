/*
 * A single-consumer queue: onMarch enqueues under a lock and wakes the thread blocked in start,
 * which takes elements one at a time and handles each through marchElement until stop is called.
 */
package com.renronia.container.util.common;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class OrdinaryMarcher<T> implements IMarcher<T>{

	private final Object lock = new Object();
	
	private Queue<T> list = null;
	private AtomicBoolean stopped = new AtomicBoolean(false);
	
	public OrdinaryMarcher() {
		list = new LinkedList<T>();
	}
	@Override
	public void onMarch(T element) {
		synchronized(lock){
			list.add(element);
			lock.notify();
		}
	}

	@Override
	public void start() {
		T elem = null;
		while(!stopped.get()){
			synchronized(lock){
				elem = list.poll();
			}
			if(elem == null){
				synchronized(lock){
					try {
						// 重新检查，避免丢失在两次加锁之间发出的通知
						if(list.isEmpty() && !stopped.get()){
							lock.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}else{
				// Handled outside the lock, so producers calling onMarch are not blocked while an
				// element is processed.
				marchElement(elem);
			}
		}
	}

	@Override
	public void stop() {
		// The flag is set before notifying, so a woken start loop sees it and exits.
		stopped.set(true);
		synchronized(lock){
			lock.notify();
		}
	}
	
	protected void marchElement(T element){
		System.out.println("On march element: " + element);
	}

}
