/*
 * A timing wheel. onPatrol drops elements into the slot at the check-in cursor. Once per interval,
 * start advances the check-out cursor, hands every element in that slot to the marcher, clears the
 * slot, then advances the check-in cursor. Both cursors wrap at size, so an element waits about
 * (checkin minus checkout, mod size) intervals; with size 60, checkin 5, checkout 0 and interval
 * 1000, that is five ticks, about five seconds. Each slot is a synchronized list so onPatrol can
 * be called from other threads.
 */
package com.renronia.container.util.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class OrdinaryPatrol<T> implements IPatrol<T> {
	
	private int size = 60;
	/**
	 * size of the array determines the number of time slots.
	 */
	private List<T>[] timeBoards = null;
	private AtomicInteger checkoutCursor = new AtomicInteger();
	private AtomicInteger checkinCursor = new AtomicInteger();
	
	private IMarcher<T> marcher = null;
	
	private long sleeptime = 1000;
	
	private AtomicBoolean stopped = new AtomicBoolean(false);
	
	public OrdinaryPatrol(int size, int checkinCursor, int checkoutCursor, long interval){
		this(size, checkinCursor, checkoutCursor, interval, null);
	}
	
	public OrdinaryPatrol(int size, int checkinCursor, int checkoutCursor, long interval, IMarcher<T> marcher){
		// Rejects a non-positive size, negative cursors or interval, and cursors above size.
		if(size > 0 && checkinCursor >= 0 && checkinCursor <= size && checkoutCursor >= 0 && checkoutCursor <= size && interval >= 0){
			this.marcher = marcher;
			this.size = size;
			this.sleeptime = interval;
			timeBoards = new List[size];
			for(int i = 0; i < size; i++){
				timeBoards[i] = Collections.synchronizedList(new ArrayList<T>(100));
			}
			this.checkoutCursor.set(checkoutCursor);
			this.checkinCursor.set(checkinCursor);
		}else{
			throw new RuntimeException("Initialize context patrol failed, illegal size or cursors");
		}
	}
	@Override
	public void onPatrol(T element) {
		timeBoards[checkinCursor.get()].add(element);
		
	}
	
	@Override
	public void setMarcher(IMarcher<T> marcher){
		if(marcher != null) this.marcher = marcher;
	}

	@Override
	public void start() {
		while(!stopped.get()){
			long startTime = System.currentTimeMillis();
			// Wraps after the last slot: with size 60, slot 59 is followed by slot 0.
			if(checkoutCursor.get() == size - 1){
				checkoutCursor.set(0);
			}else{
				checkoutCursor.incrementAndGet();
			}
			List<T> list = timeBoards[checkoutCursor.get()];
			for(T t : list){
				if(marcher != null) marcher.onMarch(t);
			}
			// Emptying the slot lets it collect elements for the next full rotation.
			list.clear();
			if(checkinCursor.get() == size - 1){
				checkinCursor.set(0);
			}else{
				checkinCursor.incrementAndGet();
			}
			
			try {
				// Subtracts the dispatch time, so ticks start about one interval apart; for
				// example, a 1000 ms interval with 300 ms of work waits 700 ms.
				long waitTime = sleeptime - (System.currentTimeMillis() - startTime);
				// wait(0)会无限等待，剩余时间用完时直接进入下一轮
				if(waitTime > 0){
					synchronized(this){
						wait(waitTime);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void stop() {
		// The loop sees the flag only at its next check, after any pending wait ends.
		stopped.set(true);
	}

}
