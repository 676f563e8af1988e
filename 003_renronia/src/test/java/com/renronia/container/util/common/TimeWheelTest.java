package com.renronia.container.util.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimeWheelTest {

	/** Records each element with the milliseconds since {@code start} at which it reached the dispatcher. */
	static final class Recorder<T> implements Dispatcher<T> {
		final long start = System.nanoTime();
		final LinkedBlockingQueue<Object[]> got = new LinkedBlockingQueue<Object[]>();

		public void enqueue(T element) {
			got.add(new Object[] { element, (System.nanoTime() - start) / 1000000L });
		}

		public void drainLoop() {
		}

		public void stop() {
		}

		Object[] next() throws InterruptedException {
			Object[] e = got.poll(3, TimeUnit.SECONDS);
			assertNotNull("nothing reached the dispatcher", e);
			return e;
		}
	}

	static Expirable mark(final int shift) {
		return new Expirable() {
			public int getShift() {
				return shift;
			}

			public void expire() {
			}
		};
	}

	static Thread runIn(final Patrol<?> patrol) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				patrol.run();
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	public void timeWheelDispatchesAfterTimeoutAndHonoursShift() throws Exception {
		TimeWheel wheel = new TimeWheel(100, TimeUnit.MILLISECONDS);
		Expirable late = mark(4), early = mark(4);
		wheel.add(late);
		wheel.addShifted(early, 2);
		Recorder<Expirable> rec = new Recorder<Expirable>();
		wheel.setListener(rec);
		runIn(wheel);
		Object[] first = rec.next(), second = rec.next();
		wheel.stop();
		// 4 ticks of 100 ms, counted from the tick boundary: dispatched after 3 waits, or 1 when 2 were already spent
		assertSame(early, first[0]);
		assertSame(late, second[0]);
		assertTrue("early at " + first[1], (Long) first[1] >= 100);
		assertTrue("late at " + second[1], (Long) second[1] >= 300);
		assertTrue("gap " + first[1] + ".." + second[1], (Long) second[1] - (Long) first[1] >= 190);
	}

	@Test
	public void contextPatrolsDispatchAfterTheirSlotsComeRound() throws Exception {
		// 4 slots, checked in 3 ahead of the checkout cursor, 100 ms a slot: out after 2 waits
		Recorder<String> rec = new Recorder<String>();
		Patrol<String> plain = new ContextPatrol<String>(4, 3, 0, 100, rec);
		Patrol<String> sclite = new com.renronia.container.sclite.ContextPatrol<String>(4, 3, 0, 100, rec);
		plain.add("plain");
		sclite.add("sclite");
		runIn(plain);
		runIn(sclite);
		Object[] a = rec.next(), b = rec.next();
		plain.stop();
		sclite.stop();
		for (Object[] e : new Object[][] { a, b }) {
			assertTrue(e[0] + " at " + e[1], (Long) e[1] >= 200 && (Long) e[1] < 1500);
		}
	}
}
