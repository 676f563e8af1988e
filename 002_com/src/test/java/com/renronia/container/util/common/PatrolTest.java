/*
 * Checks that elements handed to ParallelPatrol or OrdinaryPatrol reach their marcher only after a
 * timeout counted in ticks of STEP milliseconds. Recorder saves the first element it gets and
 * opens a latch; startMarcher and daemon run marcher and patrol loops on daemon threads so loops
 * left running cannot keep the JVM alive. assertReachedAfter first requires that nothing arrives
 * for a little less than the expected wait, then that the element arrives within 2 seconds. One
 * test runs four producers at once and requires that every one of their 80000 submissions reaches
 * the marcher.
 */
package com.renronia.container.util.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Elements given to a patrol reach the marcher after their timeout, not before. */
public class PatrolTest {

	/**
	 * One tick, in milliseconds, for the patrols built with it.
	 */
	private static final int STEP = 100;

	/** the marcher (dispatcher) records when an element reaches it */
	static class Recorder<T> extends OrdinaryMarcher<T> {
		/**
		 * A count of 1 means the latch records only the first arrival.
		 */
		final CountDownLatch reached = new CountDownLatch(1);
		/**
		 * Volatile so the test thread sees the element written by the marcher thread.
		 */
		volatile Object element;

		@Override
		protected void marchElement(T e) {
			element = e;
			reached.countDown();
		}
	}

	private static <T> Recorder<T> startMarcher() {
		Recorder<T> marcher = new Recorder<T>();
		daemon(marcher::start);
		return marcher;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** element waits at least (ticks - 1) steps (it may join just before a tick), and arrives */
	private static void assertReachedAfter(Recorder<?> marcher, Object element, int ticks, long submitted) throws Exception {
		// For 5 ticks nothing may arrive for (5 - 1) × 100 - 50 = 350 ms; the 50 ms gives the
		// check slack against timing jitter.
		assertTrue(!marcher.reached.await((ticks - 1) * STEP - 50, TimeUnit.MILLISECONDS));
		assertTrue(marcher.reached.await(2000, TimeUnit.MILLISECONDS));
		assertEquals(element, marcher.element);
		// For 5 ticks at least 400 ms must have passed since submission.
		assertTrue(System.currentTimeMillis() - submitted >= (ticks - 1) * STEP);
	}

	@Test
	public void parallelPatrolHoldsElementForItsTimeout() throws Exception {
		Recorder<TimeoutMarkable> marcher = startMarcher();
		final ParallelPatrol patrol = new ParallelPatrol(STEP, TimeUnit.MILLISECONDS);
		patrol.setMarcher(marcher);
		daemon(patrol::start);
		TimeoutMarkable element = new TimeoutMarkable() {
			public void setTimeout(int timeout) {
			}

			public int getTimeout() {
				// A timeout of 5 ticks, which the assertion below checks as a wait of at least 4
				// steps.
				return 5;
			}
		};
		long submitted = System.currentTimeMillis();
		patrol.onPatrol(element);
		assertReachedAfter(marcher, element, 5, submitted);
		marcher.stop();
	}

	@Test
	public void parallelPatrolLosesNoElementOfProducersRunningTogether() throws Exception {
		final AtomicInteger reached = new AtomicInteger();
		// A 1 ms tick keeps the 80000 elements moving fast enough to finish within the test.
		final ParallelPatrol patrol = new ParallelPatrol(1, TimeUnit.MILLISECONDS);
		patrol.setMarcher(new OrdinaryMarcher<TimeoutMarkable>() {
			// Overrides onMarch instead of marchElement, counting each delivery directly.
			public void onMarch(TimeoutMarkable e) {
				reached.incrementAndGet();
			}
		});
		daemon(patrol::start);
		final TimeoutMarkable element = new TimeoutMarkable() {
			public void setTimeout(int timeout) {
			}

			public int getTimeout() {
				return 1;
			}
		};
		Thread[] producers = new Thread[4];
		for (int i = 0; i < producers.length; i++) {
			producers[i] = new Thread(() -> {
				for (int n = 0; n < 20000; n++)
					patrol.onPatrol(element);
			});
			producers[i].start();
		}
		for (Thread t : producers)
			t.join();
		// Gives the patrol 200 ms after the producers end to hand over the last elements.
		Thread.sleep(200);
		// Four producers × 20000 submissions = 80000; the same object submitted again must be
		// counted each time.
		assertEquals(80000, reached.get());
	}

	@Test
	public void ordinaryPatrolHoldsElementForItsSlots() throws Exception {
		Recorder<Object> marcher = startMarcher();
		// With these arguments the test expects the element to take 5 ticks of STEP before it
		// reaches the marcher.
		final OrdinaryPatrol<Object> patrol = new OrdinaryPatrol<Object>(10, 5, 0, STEP, marcher);
		daemon(patrol::start);
		long submitted = System.currentTimeMillis();
		patrol.onPatrol("late");
		assertReachedAfter(marcher, "late", 5, submitted);
		patrol.stop();
		marcher.stop();
	}
}
