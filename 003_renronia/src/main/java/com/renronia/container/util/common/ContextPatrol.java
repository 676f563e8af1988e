/*
 * Delays items by a fixed number of cycles, using a ring of buckets and two cursors. add fills the
 * bucket under the check-in cursor. Meanwhile run, on its own thread, advances the check-out
 * cursor, hands that bucket to the listener and empties it, then advances the check-in cursor and
 * sleeps out the interval.
 */
package com.renronia.container.util.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ContextPatrol<T> implements Patrol<T> 
{
	private int capacity = 60;
	
	private List<T> buckets[] = null;


	private AtomicInteger checkoutCursor = new AtomicInteger();
	
	private AtomicInteger checkinCursor =  new AtomicInteger();
	
	private Dispatcher<T> listener = null;

	private long interval = 1000;

	private AtomicBoolean stopped = new AtomicBoolean(false);

	
	private ContextPatrol(int capacity, int checkInCursor, int checkOutCursor, long interval) {
		this(capacity, checkInCursor, checkOutCursor, interval, null);
	}

	public ContextPatrol(int capacity, int checkInCursor, int checkOutCursor, long interval, Dispatcher<T> listener) {
		// Both cursors must lie in [0, capacity), and an interval of 0 makes cycles run back to
		// back.
		if(capacity <= 0 || checkInCursor < 0 || checkInCursor >= capacity || checkOutCursor < 0 || checkOutCursor >= capacity || interval < 0) {
			throw new RuntimeException("Initialize context patrol failed, illegal size or cursors");
		}

		this.listener = listener;
		this.interval = interval;
		this.capacity = capacity;

		buckets = new List[capacity];
		for(int i=0; i<capacity; i++) {
			// Each bucket is its own lock, so add blocks while run drains that same bucket.
			buckets[i] = Collections.synchronizedList(new ArrayList<T>(100));
		}

		checkoutCursor.set(checkOutCursor);
		checkinCursor.set(checkInCursor);
	}

	@Override
	final
	public void add(T t) {
		buckets[checkinCursor.get()].add(t);
	}

	@Override
	final
	public void setListener(Dispatcher<T> listener)
	{
		this.listener = listener;
	}

	@Override
	final
	public void run() {
		while(!stopped.get()) {
			long cycleStart = System.currentTimeMillis();
			// Both cursors step once per cycle, so their gap is the delay: with capacity 60,
			// check-in 5 and check-out 0, an item is drained on the 5th cycle, and equal cursors
			// give 60.
			if(checkoutCursor.get() == capacity-1) {
				checkoutCursor.set(0);
			} else {
				checkoutCursor.incrementAndGet();
			}
			
			List<T> bucket = buckets[checkoutCursor.get()];
			synchronized(bucket) {
				for(T t : bucket) {
					if(listener != null) {
						listener.enqueue(t);
					}
				}

				bucket.clear();
			}
			if(checkinCursor.get() == capacity-1) {
				checkinCursor.set(0);
			} else {
				checkinCursor.incrementAndGet();
			}

			try {
				// wait for the rest of the cycle; wait(0) would block forever
				long waitTime = interval - (System.currentTimeMillis() - cycleStart);
				if(waitTime > 0) {
					synchronized(this) {
						this.wait(waitTime);
					}
				}
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
		}
	}

	@Override
	final
	public void stop() {
		// run sees the flag only after it finishes its current cycle and wait.
		stopped.set(true);
	}
}
