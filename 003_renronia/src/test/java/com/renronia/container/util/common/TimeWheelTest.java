/*
 * Checks the timing and completeness of TimeWheel and of both ContextPatrol classes. A Recorder
 * serves as dispatcher and timestamps each element on arrival, and each patrol runs on its own
 * daemon thread. Two tests measure when elements come out relative to tick length and shift. Two
 * flood a patrol from other threads while it turns and count that nothing is lost. The last checks
 * that DefaultDispatcher.stop ends a drain loop waiting on an empty queue.
 */
package com.renronia.container.util.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimeWheelTest {

	/** Records each element with the milliseconds since {@code start} at which it reached the dispatcher. */
	static final class Recorder<T> implements Dispatcher<T> {
		/**
		 * Times count from the Recorder's creation, which comes before the patrol thread starts,
		 * so they include the wait for the first tick.
		 */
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
			// Waiting at most 3 seconds turns a lost element into a failed assertion instead of a
			// hung test.
			Object[] e = got.poll(3, TimeUnit.SECONDS);
			assertNotNull("nothing reached the dispatcher", e);
			return e;
		}
	}

	/**
	 * expire does nothing because only the moment of dispatch is measured.
	 */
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
		// With two of four ticks already spent, early needs 1 more 100 ms wait and late 3, giving
		// the bounds of at least 100 and 300 ms below and a gap of at least 190 ms with 10 ms of
		// slack.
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
		// Both patrols feed the same Recorder, so their elements may arrive in either order; only
		// each one's time is checked.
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
			// With 4 slots of 100 ms a round is 400 ms, so the 1500 ms ceiling catches a patrol
			// that waits several extra rounds.
			assertTrue(e[0] + " at " + e[1], (Long) e[1] >= 200 && (Long) e[1] < 1500);
		}
	}

	@Test
	public void timeWheelDeliversEveryTaskAddedWhileItRotates() throws Exception {
		final TimeWheel wheel = new TimeWheel(1, TimeUnit.MILLISECONDS);
		Recorder<Expirable> rec = new Recorder<Expirable>();
		wheel.setListener(rec);
		runIn(wheel);
		Thread[] producers = new Thread[4];
		for (int p = 0; p < producers.length; p++) {
			producers[p] = new Thread(new Runnable() {
				public void run() {
					for (int i = 0; i < 20000; i++) {
						// Shifts alternate 1 and 2 with a 1 ms tick, so tasks land in slots the
						// wheel is passing over, and all 4 x 20000 = 80000 must arrive.
						wheel.add(mark(1 + i % 2));
					}
				}
			});
			producers[p].start();
		}
		for (Thread p : producers) {
			p.join();
		}
		int n = 0;
		// Stops at 80000 or at the first 3 seconds of silence, so a lost task shows as a smaller
		// n.
		while (n < 80000 && rec.got.poll(3, TimeUnit.SECONDS) != null) {
			n++;
		}
		wheel.stop();
		assertEquals(80000, n);
	}

	@Test
	public void contextPatrolDeliversWhatIsAddedWhileItsBucketIsDrained() throws Exception {
		// checked in one ahead of the checkout cursor: each cycle drains the bucket being filled
		Recorder<Integer> rec = new Recorder<Integer>();
		Patrol<Integer> patrol = new ContextPatrol<Integer>(4, 1, 0, 1, rec);
		runIn(patrol);
		// The 200000 adds race the 1 ms drain of the bucket they go into.
		for (int i = 0; i < 200000; i++) {
			patrol.add(i);
		}
		int n = 0;
		while (n < 200000 && rec.got.poll(3, TimeUnit.SECONDS) != null) {
			n++;
		}
		patrol.stop();
		assertEquals(200000, n);
	}

	@Test
	public void dispatcherStopReachesADrainLoopThatFoundTheQueueEmpty() throws Exception {
		final DefaultDispatcher<String> dispatcher = new DefaultDispatcher<String>();
		// The private lock is read by reflection so the test can hold it while the drain thread
		// starts.
		Field f = DefaultDispatcher.class.getDeclaredField("lock");
		f.setAccessible(true);
		Object lock = f.get(dispatcher);
		Thread drain;
		synchronized (lock) {
			drain = new Thread(new Runnable() {
				public void run() {
					dispatcher.drainLoop();
				}
			});
			drain.setDaemon(true);
			drain.start();
			// the drain loop is about to poll the empty queue when stop comes
			while (drain.getState() != Thread.State.BLOCKED) {
				Thread.sleep(1);
			}
			// stop runs while the drain thread is blocked on the lock, so the loop meets an empty
			// queue only after stop has run, and must then return instead of waiting forever.
			dispatcher.stop();
		}
		drain.join(2000);
		assertFalse("drain loop still waiting after stop", drain.isAlive());
	}
}
