/*
 * Before each test, loads ServiceRegistry, starts an EsbPeerStub with Framing.binary4() on a free
 * port and a one-connection NioSocketClient, and waits for that connection. The peer then sends
 * request frames. The tests change the shared registry's handler setting and H1's class name, so
 * the registry is loaded again after each test.
 */
package com.renronia.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.renronia.common.ServiceRegistry;
import com.renronia.container.protocol.imp.NioSocketClient;
import com.renronia.container.protocol.imp.NioSocketClientTest;
import com.renronia.stubs.esbpeer.EsbPeerStub;
import com.renronia.stubs.esbpeer.EsbPeerStub.Framing;

/**
 * A request frame from the ESB peer stand-in over the long connection reaches the service of its id
 * (conf/api_relation.xml, api_handler.xml) by the thread pool and by the Disruptor queue; the reply goes back
 * to the peer on that connection, framed with its length.
 */
public class EsbRequestHandlerTest {

	private EsbPeerStub peer;

	private NioSocketClient client;

	@Before
	public void connect() throws Exception {
		ServiceRegistry.getInstance().load(".");
		peer = EsbPeerStub.startLong(0, Framing.binary4());
		client = NioSocketClientTest.start(peer.getPort(), 1);
		NioSocketClientTest.awaitConnections(peer, 1);
	}

	@After
	public void close() throws Exception {
		client.stop();
		peer.stop();
		ServiceRegistry.getInstance().load(".");
	}

	@Test
	public void requestReachesServiceByPoolAndByQueue() throws Exception {
		// Runs the same round trip with esb.server.handler set to 1 and then 0, so both dispatch
		// paths must answer on the same connection.
		for (String handler : new String[] { "1", "0" }) {
			ServiceRegistry.getInstance().config.setProperty("esb.server.handler", handler);
			byte[] request = NioSocketClientTest.request("S001", "handler " + handler);
			peer.send(request);
			NioSocketClientTest.assertReply(peer, request);
		}
	}

	/** A service that refuses every request in its constructor. */
	public static class RefusingService extends SampleService {
		public RefusingService(byte[] request) {
			super(request);
			// The super call has to come first in Java, so the exception is thrown after
			// SampleService has stored the request.
			throw new IllegalStateException("service unavailable");
		}
	}

	@Test
	public void failingServiceGetsErrorReply() throws Exception {
		ServiceRegistry.getInstance().config.setProperty("esb.server.handler", "1");
		// Swaps H1's class name so the next S001 request builds RefusingService, and the reply
		// must then carry ReturnCode 999999.
		ServiceRegistry.getInstance().getServiceBean("H1").className = RefusingService.class.getName();
		peer.send(NioSocketClientTest.request("S001", "refused"));
		byte[] reply = peer.received(3000);
		assertTrue(reply != null && new String(reply, StandardCharsets.UTF_8).contains("<ReturnCode>999999</ReturnCode>"));
	}

	@Test
	public void unknownServiceIdIsNotDispatched() throws Exception {
		// The appender runs on whichever thread logs, so a copy-on-write list lets the test thread
		// read entries while others are added.
		final List<String> errors = new CopyOnWriteArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				errors.add(String.valueOf(event.getMessage()));
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(EsbRequestHandler.class).addAppender(appender);
		try {
			peer.send(NioSocketClientTest.request("S999", "nobody"));
			// Polls up to 300 times at 10 ms for the logged message, then expects no reply frame
			// to reach the peer.
			for (int i = 0; i < 300 && !errors.contains("服务路由失败！"); i++) {
				Thread.sleep(10);
			}
			assertTrue(errors.toString(), errors.contains("服务路由失败！"));
			assertNull(peer.received(500));
		} finally {
			Logger.getLogger(EsbRequestHandler.class).removeAppender(appender);
		}
	}
}
