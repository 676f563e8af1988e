/*
 * Runs ServiceEventHandler on a Disruptor. A published DispatchEvent carries a provider class
 * name, the request bytes and an output stream. The handler is expected to write the provider's
 * reply behind an 8-digit length head, or to close the stream when the class cannot be found.
 */
package com.renronia.service.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.util.DaemonThreadFactory;
import com.renronia.container.util.common.PayloadProvider;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ServiceEventHandlerTest {

	/** Sample service: answers "REPLY:" + the request */
	public static class ReplyProvider implements PayloadProvider {

		private byte[] request;

		public void setRequest(byte[] request) {
			this.request = request;
		}

		public byte[] getResponseData() {
			return ("REPLY:" + new String(request)).getBytes();
		}
	}

	@Test
	public void publishedEventGetsTheProvidersFramedReplyOnItsStream() throws Exception {
		// A ring size of 16 is a power of two, which the Disruptor requires, and daemon threads do
		// not keep the JVM running.
		Disruptor<DispatchEvent> disruptor = new Disruptor<DispatchEvent>(DispatchEvent::new, 16, DaemonThreadFactory.INSTANCE);
		disruptor.handleEventsWith(new ServiceEventHandler());
		disruptor.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			disruptor.getRingBuffer().publishEvent((event, seq) -> {
				event.setHandlerClassName(ReplyProvider.class.getName());
				event.setRequest("order-42".getBytes());
				event.setOutputStream(out);
			});
			// Polls up to 100 times at 10 ms, about one second, until the handler has written
			// something.
			for (int i = 0; i < 100 && out.size() == 0; i++) {
				Thread.sleep(10);
			}
		} finally {
			disruptor.shutdown();
		}
		// REPLY:order-42 is 14 bytes, hence the head 00000014.
		assertEquals("00000014REPLY:order-42", out.toString());
	}

	@Test
	public void eventWithoutItsServiceClassEndsTheRequestersStream() throws Exception {
		Disruptor<DispatchEvent> disruptor = new Disruptor<DispatchEvent>(DispatchEvent::new, 16, DaemonThreadFactory.INSTANCE);
		disruptor.handleEventsWith(new ServiceEventHandler());
		disruptor.start();
		CountDownLatch closed = new CountDownLatch(1);
		try {
			disruptor.getRingBuffer().publishEvent((event, seq) -> {
				event.setHandlerClassName("com.renronia.service.NoSuchProvider");
				event.setRequest("order-43".getBytes());
				// This anonymous stream counts down the latch on close, so the test sees the close
				// without needing any output.
				event.setOutputStream(new ByteArrayOutputStream() {
					public void close() {
						closed.countDown();
					}
				});
			});
			// Waits at most one second for that close.
			assertTrue(closed.await(1, TimeUnit.SECONDS));
		} finally {
			disruptor.shutdown();
		}
	}
}
