/*
 * Buffers elements in a fixed ring of synchronized list slots and, from a loop run on its own
 * thread, drains one slot per interval into a Dispatcher. Two atomic cursors, shared by add and
 * run, name the slot being filled and the slot being drained; each pass advances the drain cursor,
 * empties that slot, then advances the fill cursor, both wrapping at size. With equal starting
 * cursors, an element added between passes lands in the slot just drained and is handed on about
 * size intervals later.
 */
package com.renronia.container.sclite;

import com.renronia.container.sclite.trans.MapContext;
import com.renronia.container.core.sclite.trans.Context;
import com.renronia.container.util.common.Dispatcher;
import com.renronia.container.util.common.Patrol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *         Patrol that keeps checked-in elements in a ring of slots and
 *         dispatches one slot per interval
 * 
 */
public class ContextPatrol<T> implements Patrol<T> {

	private int size;

	private List<T>[] slots;

	private AtomicInteger checkoutCursor;

	private AtomicInteger checkinCursor;

	private Dispatcher<T> consumer;

	private long intervalMillis;

	private AtomicBoolean stopped;

	public ContextPatrol() {
	}

	public static ContextPool defaultPool() {

		return ContextPool.getInstance();
	}

	public static Context newContext() {

		return new MapContext();
	}

	private ContextPatrol(int size, int initCheckin, int initCheckout, long interval) {
		this(size, initCheckin, initCheckout, interval, null);
	}

	/**
	 * Rejects a size below 1, either cursor outside 0 to size-1 or a negative interval, then
	 * builds one list per slot with room for 100 elements before it grows.
	 */
	public ContextPatrol(int size, int initCheckin, int initCheckout, long interval, Dispatcher<T> consumer) {
		this.size = 60;
		slots = null;
		checkoutCursor = new AtomicInteger();
		checkinCursor = new AtomicInteger();
		this.consumer = null;
		intervalMillis = interval;
		stopped = new AtomicBoolean(false);
		if (size <= 0 || initCheckin < 0 || initCheckin >= size || initCheckout < 0 || initCheckout >= size || interval < 0) {
			throw new RuntimeException("Initialize context patrol failed, illegal size or cursors");
		}
		this.consumer = consumer;
		this.size = size;
		slots = new List[size];
		for (int i = 0; i < size; i++) {
			slots[i] = Collections.synchronizedList(new ArrayList<T>(100));
		}
		checkoutCursor.set(initCheckout);
		checkinCursor.set(initCheckin);
	}

	@Override
	public void add(T obj) {

		// Appends to whichever slot the fill cursor names at the moment of the call; the list's
		// own lock orders this against a drain of that same slot.
		slots[checkinCursor.get()].add(obj);
	}

	@Override
	public void setListener(Dispatcher<T> consumer) {
		this.consumer = consumer;
	}

	@Override
	public void run() {
		while (!stopped.get()) {
			long startMills = System.currentTimeMillis();
			if (checkoutCursor.get() == size - 1) {
				checkoutCursor.set(0);
			} else {
				checkoutCursor.incrementAndGet();
			}
			List<T> slot = slots[checkoutCursor.get()];
			// Iterating a synchronized list requires holding its lock, and holding it through
			// clear keeps an add from landing between the loop and the clear.
			synchronized (slot) {
				for (T t : slot) {
					if (consumer != null) {
						consumer.enqueue(t);
					}
				}
				slot.clear();
			}
			if (checkinCursor.get() == size - 1) {
				checkinCursor.set(0);
			} else {
				checkinCursor.incrementAndGet();
			}
			try {
				// wait the rest of the interval after the time spent dispatching
				long waitMillis = intervalMillis - (System.currentTimeMillis() - startMills);
				// A pass that took longer than the interval starts the next one at once.
				if (waitMillis > 0) {
					synchronized (this) {
						this.wait(waitMillis);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void stop() {

		// The loop reads this flag only at the top of each pass, so it ends after the current
		// dispatch and any wait already in progress.
		stopped.set(true);
	}

}
