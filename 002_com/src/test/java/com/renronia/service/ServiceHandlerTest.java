/*
 * Runs an inbound ESB request over a long TCP connection through ServiceHandler to the service
 * configured for its service ID, and checks the reply the peer receives. The first test uses
 * EsbPeerStub with 4-byte binary framing and the helpers of TcpNioClientConnectorTest. It routes
 * once for each value of the esb.server.handler setting, then sends an unknown ID and watches the
 * ServiceHandler log. The second test calls QueueEventHandler directly with a class name that
 * cannot be loaded and reads the length-prefixed failure reply from a plain socket pair.
 */
package com.renronia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renronia.common.PoolManager;
import com.renronia.container.protocol.imp.TcpNioClientConnector;
import com.renronia.container.protocol.imp.TcpNioClientConnectorTest;
import com.renronia.stubs.esbpeer.EsbPeerStub;
import com.renronia.stubs.esbpeer.EsbPeerStub.Framing;

import com.renronia.service.queue.QueueEvent;
import com.renronia.service.queue.QueueEventHandler;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/** A request from the ESB peer over the long connection reaches the service and its reply goes back. */
public class ServiceHandlerTest {

	@Test
	public void requestReachesServiceByIdThroughPoolAndQueue() throws Exception {
		final List<String> errors = new CopyOnWriteArrayList<String>();
		// Collects every message logged by ServiceHandler, so the routing failure can be awaited
		// instead of guessed with a sleep.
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
		Logger.getLogger(ServiceHandler.class).addAppender(appender);
		// PoolManager is reloaded from the working directory before any request is routed.
		PoolManager.getInstance().reload(".");
		EsbPeerStub peer = EsbPeerStub.startLong(0, Framing.binary4());
		TcpNioClientConnector client = TcpNioClientConnectorTest.connect(peer.getPort(), 1);
		try {
			TcpNioClientConnectorTest.waitFor(() -> peer.connectionCount() == 1);
			// Both handler modes, 1 then 0, must give the same echoed reply; the setting is
			// changed between sends, relying on it being read per request.
			for (String mode : new String[] { "1", "0" }) {
				PoolManager.getInstance().coreConfigs.setProperty("esb.server.handler", mode);
				String xml = TcpNioClientConnectorTest.xml("S001", "mode " + mode);
				peer.send(TcpNioClientConnectorTest.request(xml));
				assertEquals("RE:" + xml, new String(peer.received(3000), StandardCharsets.UTF_8));
			}
			assertTrue(PoolManager.queueMap.containsKey("P1"));

			peer.send(TcpNioClientConnectorTest.request(TcpNioClientConnectorTest.xml("S999", "nobody")));
			// An unknown service ID produces no reply, only the routing-failure log entry; waiting
			// for that entry first means the 300 ms check below tests silence after the request
			// was handled.
			TcpNioClientConnectorTest.waitFor(() -> errors.contains("服务路由失败！"));
			assertNull(peer.received(300));
		} finally {
			Logger.getLogger(ServiceHandler.class).removeAppender(appender);
			client.stop();
			peer.stop();
		}
	}

	@Test
	public void serviceThatCannotBeMadeGetsTheFailureReplyInQueueMode() throws Exception {
		// A connected pair: the accepted channel is the connection the event is bound to, and the
		// plain socket reads whatever the handler writes to it.
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
				Socket requester = new Socket("127.0.0.1", server.socket().getLocalPort());
				SocketChannel channel = server.accept()) {
			requester.setSoTimeout(5000);
			QueueEvent event = new QueueEvent();
			event.setServiceName("com.renronia.service.NoSuchService");
			event.setMsgData("hello".getBytes(StandardCharsets.UTF_8));
			event.setChannel(channel);
			// onEvent runs on the test thread with sequence 0 and end-of-batch true; the 5-second
			// socket timeout bounds the read that follows.
			new QueueEventHandler().onEvent(event, 0L, true);
			DataInputStream in = new DataInputStream(requester.getInputStream());
			// The reply starts with a 4-byte big-endian length, read with readInt, and then
			// exactly that many body bytes.
			byte[] reply = new byte[in.readInt()];
			in.readFully(reply);
			assertTrue(new String(reply, StandardCharsets.UTF_8).contains("<ReturnCode>999999</ReturnCode>"));
		}
	}
}
