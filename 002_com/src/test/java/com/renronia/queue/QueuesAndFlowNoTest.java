/*
 * Checks three small utilities. QueueManager.init(2, 3) must hand out two request queues and three
 * response queues in turn, as the assertions show. PriorityList must keep items sorted by
 * Item.compare, with remove returning the matching item or null and indexOf giving -1 for an
 * absent item. UniqueFlowNoGetter must keep a separate flow number on each thread, reading ""
 * where none was set and formatting "[<number>][API]".
 */
package com.renronia.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.renronia.container.UniqueFlowNoGetter;
import com.renronia.container.util.common.PriorityList;

import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

/** Queues handed out round-robin, PriorityList order, per-thread flow numbers. */
public class QueuesAndFlowNoTest {

	/**
	 * Item serves both as the stored element and as the Comparator that orders by v.
	 */
	static class Item implements Comparator<Item> {
		final int v;

		Item(int v) {
			this.v = v;
		}

		public int compare(Item a, Item b) {
			return Integer.compare(a.v, b.v);
		}

		public String toString() {
			return String.valueOf(v);
		}
	}

	@Test
	public void queuesRoundRobin() throws Exception {
		QueueManager qm = QueueManager.getInstance();
		// Two request queues and three response queues, which the assertions confirm by when each
		// first queue comes round again.
		qm.init(2, 3);
		LinkedBlockingQueue q1 = qm.getReqQueue(), q2 = qm.getReqQueue();
		assertNotNull(q1);
		assertNotSame(q1, q2);
		assertSame(q1, qm.getReqQueue());
		assertSame(q2, qm.getReqQueue());
		LinkedBlockingQueue r1 = qm.getRspQueue();
		qm.getRspQueue();
		qm.getRspQueue();
		// The fourth response call returns the first queue again, so exactly three response queues
		// rotate.
		assertSame(r1, qm.getRspQueue());
		q1.put("req");
		// This fifth request call wraps back to q1, so it takes the item just put there.
		assertEquals("req", qm.getReqQueue().take());
	}

	@Test
	public void priorityListKeepsOrder() {
		// Built with 4 but handed 10 items, all of which must end up in the list.
		PriorityList<Item> list = new PriorityList<Item>(4);
		for (int v : new int[] { 7, 3, 9, 3, 1, 12, 5, 7, 0, 11 })
			list.add(new Item(v));
		assertEquals("[0, 1, 3, 3, 5, 7, 7, 9, 11, 12]", list.toString());
		// The match goes by compare, so a fresh Item(7) removes one of the two stored 7s.
		assertEquals(7, list.remove(new Item(7)).v);
		assertEquals(0, list.remove(new Item(0)).v);
		assertEquals(12, list.remove(new Item(12)).v);
		// No stored item compares equal to 4, so remove returns null and the list is unchanged.
		assertNull(list.remove(new Item(4)));
		assertEquals("[1, 3, 3, 5, 7, 9, 11]", list.toString());
		assertEquals(-1, list.indexOf(new Item(13)));
	}

	@Test
	public void flowNumberIsPerThread() throws Exception {
		// Set on the test thread; the new thread must not see it.
		UniqueFlowNoGetter.setUniqueFlowNo("F001");
		final String[] other = new String[2];
		Thread t = new Thread(() -> {
			other[0] = UniqueFlowNoGetter.getUniqueFlowNo();
			UniqueFlowNoGetter.setUniqueFlowNo("F002");
			other[1] = new UniqueFlowNoGetter().getAttribute();
		});
		t.start();
		t.join();
		// The new thread sees "" rather than F001, showing the number is held per thread.
		assertEquals("", other[0]);
		assertEquals("[F002][API]", other[1]);
		assertEquals("F001", UniqueFlowNoGetter.getUniqueFlowNo());
		assertEquals("[F001][API]", new UniqueFlowNoGetter().getAttribute());
	}
}
