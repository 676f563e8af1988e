/*
 * Checks that RingQueue and QueuePool hand out their items round-robin and that FlowNoContext
 * keeps one flow number per thread.
 */
package com.renronia.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import com.renronia.container.FlowNoContext;

public class RingQueueTest {

	@Test
	public void ringOrderAndPerThreadFlowNo() throws Exception {
		RingQueue<String> ring = new RingQueue<String>(new String[] { "a", "b", "c" });
		StringBuilder order = new StringBuilder();
		// Seven calls over three items wrap around twice: a, b, c, a, b, c, a.
		for (int i = 0; i < 7; i++) {
			order.append(ring.next());
		}
		assertEquals("abcabca", order.toString());

		// With initQueues(2, 3) the test expects the request queues to repeat every second call
		// and the response queues every third call.
		QueuePool.initQueues(2, 3);
		QueuePool pool = QueuePool.getInstance();
		LinkedBlockingQueue q0 = pool.nextRequest(), q1 = pool.nextRequest();
		assertNotNull(q0);
		assertNotSame(q0, q1);
		assertSame(q0, pool.nextRequest());
		LinkedBlockingQueue r0 = pool.nextResponse();
		pool.nextResponse();
		pool.nextResponse();
		assertSame(r0, pool.nextResponse());

		FlowNoContext.setFlowNo("main-1");
		final String[] seen = new String[2];
		Thread other = new Thread(new Runnable() {
			public void run() {
				seen[0] = FlowNoContext.getFlowNo();
				FlowNoContext.setFlowNo("other-1");
				seen[1] = FlowNoContext.getFlowNo();
			}
		});
		other.start();
		other.join();
		// A new thread starts with an empty flow number, and its own setFlowNo leaves main-1
		// unchanged on the main thread.
		assertEquals("", seen[0]);
		assertEquals("other-1", seen[1]);
		assertEquals("main-1", FlowNoContext.getFlowNo());
	}
}
