/*
 * Fires Expirable tasks after a number of ticks given by each task's shift. Each distinct shift
 * gets its own ring, a LinkedList of shift slot lists, created on first use and kept. add puts a
 * task in the last slot. On each tick, run removes the first slot of every ring, passes its tasks
 * to the listener and appends the emptied list at the end. add, addShifted and the tick body all
 * lock this, and the wait between ticks releases the lock so adds can proceed.
 */
package com.renronia.container.util.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TimeWheel implements Scheduler {

	private ConcurrentHashMap<Integer, LinkedList<List<Expirable>>> shiftMap = new ConcurrentHashMap<Integer, LinkedList<List<Expirable>>>();
	private Dispatcher<Expirable> listener = null;
	private AtomicBoolean running = new AtomicBoolean(false);
	private int tickMillis = 1000;

	/**
	 * Only SECONDS and MILLISECONDS are accepted; (2, SECONDS) gives a tick of 2000 ms.
	 */
	public TimeWheel(final int tickInterval, TimeUnit timeUnit) {
		switch(timeUnit) {
		case SECONDS:
			tickMillis = tickInterval * 1000;
			break;
		case MILLISECONDS:
			tickMillis = tickInterval;
			break;
		default:
			throw new IllegalArgumentException("TimeUnit ["+timeUnit+"] is not supported!");
		}
	}

	public TimeWheel() {
		this(1, TimeUnit.SECONDS);
	}

	@Override
	public synchronized void add(Expirable expirableTask) {
		// Rejects a shift of zero or less, which would give a ring with no slots.
		if((0 > (expirableTask.getShift() - 1))) {
			throw new IllegalArgumentException("The shift ["+0+"] must be a positive integer less than "+expirableTask.getShift());
		}

		LinkedList<List<Expirable>> sline = shiftMap.get(expirableTask.getShift());
		if(sline == null) {
			sline = newSlots(expirableTask.getShift());
			shiftMap.put(expirableTask.getShift(), sline);
		}

		// With shift 3, the ring [A, B, C] gets the task in C, and C is drained on the third tick
		// after the add.
		List<Expirable> tasks = sline.getLast();
		tasks.add(expirableTask);
	}

	private static final LinkedList<List<Expirable>> newSlots(int shift) {
		LinkedList<List<Expirable>> sline = new LinkedList<List<Expirable>>();

		for(int i=0; i<shift; i++) {
			sline.add(new ArrayList<Expirable>(20));
		}
		return sline;
	}

	@Override
	public void setListener(Dispatcher<Expirable> listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// A call made while the wheel is running returns at once.
		if(running.get()) return;
		running.set(true);

		while(running.get()) {
			// each tick drains the oldest slot of every wheel and rotates it to the end
			synchronized(this) {
				Iterator<LinkedList<List<Expirable>>> it = shiftMap.values().iterator();
				while(it.hasNext()) {
					LinkedList<List<Expirable>> sline = it.next();

					List<Expirable> snapshot = sline.removeFirst();

					while(snapshot.size() > 0) {
						// Draining from the end avoids shifting the ArrayList, so a slot's tasks
						// reach the listener in reverse order of adding.
						Expirable tmark = snapshot.remove(snapshot.size()-1);
						if(listener != null) {
							this.listener.enqueue(tmark);
						}
					}
					// The emptied list is reused as the new last slot, which keeps each ring at
					// shift slots.
					sline.addLast(snapshot);
				}

				try {
					this.wait(tickMillis);
				} catch(InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}  
		}
	}

	@Override
	public void stop() {
		if(!running.get()) return;

		// The loop ends once its current wait runs out, up to one tick later.
		running.set(false);
	}

	@Override
	public final synchronized void addShifted(Expirable expirableTask, int index) {
		// index counts ticks already spent, and slot shift - index - 1 is chosen. So index 0 is
		// the same as add, and with shift 10, index 3 goes to slot 6 and fires on the 7th tick.
		if((index < 0 || index > (expirableTask.getShift() - 1))) {
			throw new IllegalArgumentException("The shift ["+index+"] must be a positive integer less than "+expirableTask.getShift());
		}

		LinkedList<List<Expirable>> sline = shiftMap.get(expirableTask.getShift());
		if(sline == null) {
			sline = newSlots(expirableTask.getShift());
			shiftMap.put(expirableTask.getShift(), sline);
		}

		List<Expirable> tasks = sline.get(expirableTask.getShift() - index - 1);
		tasks.add(expirableTask);
	}

	/**
	 * Starts a dispatcher thread and the wheel. After 3 s, two threads add shift-10 tasks every 4
	 * s and shift-13 tasks every 7 s while the caller sleeps.
	 */
	private static void runDemo() throws Exception {
		final TimeWheel wheel = new TimeWheel();

		final Dispatcher<Expirable> marcher = new DefaultDispatcher<Expirable>(); 
		new Thread(new Runnable() {
			@Override
			public void run() {
				marcher.drainLoop();
			}
		}).start();

		wheel.setListener(marcher);

		new Thread(new Runnable() {
			@Override
			public void run() {
				wheel.run();
			}
		}).start();

		Thread.currentThread().sleep(3000);


		new Thread(new Runnable() {
			@Override
			public void run() {
				for(int i=0; i<Integer.MAX_VALUE; i++) {
					Expirable mark1 = new Expirable() {
						@Override
						public int getShift() {
							return 10;
						}
						@Override
						public void expire() {
						}
						@Override
						public String toString() {
							return new StringBuilder().append("[Timeout=").append(this.getShift()).append(", CurrTime=").append(System.currentTimeMillis()).append("]").toString();
						}
					};
					wheel.add(mark1);

					try {
						Thread.currentThread().sleep(4000);
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				for(int i=0; i<Integer.MAX_VALUE; i++) {
					Expirable mark1 = new Expirable() {
						@Override
						public int getShift() {
							return 13;
						}
						@Override
						public void expire() {
						}
						@Override
						public String toString() {
							return new StringBuilder().append("[Timeout=").append(this.getShift()).append(", CurrTime=").append(System.currentTimeMillis()).append("]").toString();
						}
					};
					wheel.add(mark1);

					try {
						Thread.currentThread().sleep(7000);
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		Thread.currentThread().sleep(Long.MAX_VALUE);
	}
}
