/*
 * Exercises TcpNioClientConnector against long-connection EsbPeerStub peers with 4-byte binary
 * framing. connect starts a client with two read and two write threads and a given number of
 * connections; waitFor polls a condition. The first test sends three frames out, one far longer
 * than a read buffer, has the peer send an S001 request and expects the service's "RE:" reply,
 * then drops every connection and checks the client reconnects and still answers. The other tests
 * check that stop ends the selector thread and that a send with no connection fails. tearDown
 * stops both fields after each test, so every test must set both.
 */
package com.renronia.container.protocol.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renronia.common.PoolManager;
import com.renronia.container.core.sclite.IBaseContext;
import com.renronia.container.protocol.config.LongProtocolConfig;
import com.renronia.container.sclite.ScliteFactory;
import com.renronia.stubs.esbpeer.EsbPeerStub;
import com.renronia.stubs.esbpeer.EsbPeerStub.Framing;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/**
 * NIO long connections. Inbound frames are seen through their effect: ClientKeyObj hands them to
 * ServiceHandler, which runs conf/'s sample service and writes its reply back on the same connection.
 */
public class TcpNioClientConnectorTest {
	private EsbPeerStub peer;
	private TcpNioClientConnector client;

	/**
	 * Polls up to 300 times at 10 ms, about 3 seconds, then asserts the condition once more, so a
	 * condition that turns true at the last moment still passes. APIContainerManagerTest uses it
	 * too.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	/** a request as the ESB sends it: one type byte (ClientKeyObj drops it), then the message */
	public static byte[] request(String xml) {
		byte[] msg = xml.getBytes(StandardCharsets.UTF_8);
		byte[] frame = new byte[msg.length + 1];
		// Type byte 1 goes at index 0 and the message follows from index 1, so a 3-byte message
		// becomes a 4-byte frame.
		frame[0] = 1;
		System.arraycopy(msg, 0, frame, 1, msg.length);
		return frame;
	}

	public static String xml(String serviceId, String body) {
		// The SvcCd element names the service that handles the request; the tests use S001.
		return "<Service><SysHead><SvcCd>" + serviceId + "</SvcCd></SysHead><Body>" + body + "</Body></Service>";
	}

	public static TcpNioClientConnector connect(int port, int counts) {
		LongProtocolConfig config = new LongProtocolConfig();
		config.setIp("127.0.0.1");
		config.setPort(port);
		config.setReadThreads(2);
		config.setWriteThreads(2);
		// The number of connections the client opens to the peer, which the tests then count on
		// both sides.
		config.setConnectCounts(counts);
		TcpNioClientConnector client = new TcpNioClientConnector();
		client.setConfig(config);
		client.start();
		return client;
	}

	@After
	public void tearDown() throws Exception {
		client.stop();
		peer.stop();
	}

	@Test
	public void framesOutAndInAndReconnect() throws Exception {
		// Loads the pool setup from the working directory, which the inbound S001 request later
		// needs in order to be handled.
		PoolManager.getInstance().reload(".");
		peer = EsbPeerStub.startLong(0, Framing.binary4());
		client = connect(peer.getPort(), 3);
		waitFor(() -> client.getList().size() == 3 && peer.connectionCount() == 3);

		Set<String> sent = new HashSet<String>();
		StringBuilder big = new StringBuilder();
		// Cycles through a to z for 20000 characters, giving a frame far longer than one read.
		for (int i = 0; i < 20000; i++)
			big.append((char) ('a' + i % 26));
		sent.add(big.toString());
		sent.add("frame one");
		sent.add("帧二");
		// The three frames may leave in any order and over different connections, so only the set
		// of texts received is compared.
		for (String s : sent) {
			IBaseContext ctx = ScliteFactory.getContextPool().create();
			ctx.setLocalizedValue("originalData", s.getBytes(StandardCharsets.UTF_8));
			client.send(ctx);
		}
		Set<String> got = new HashSet<String>();
		// Exactly three frames are read back, each within 3000 ms.
		for (int i = 0; i < 3; i++)
			got.add(new String(peer.received(3000), StandardCharsets.UTF_8));
		assertEquals(sent, got);

		// a frame longer than the 512-byte read buffer arrives in several reads and is decoded whole
		String xml = xml("S001", big.substring(0, 3000));
		peer.send(request(xml));
		// The reply is "RE:" followed by the message, without the type byte.
		assertEquals("RE:" + xml, new String(peer.received(3000), StandardCharsets.UTF_8));

		// After the peer closes every connection the client must open three new ones, and the S001
		// reply that follows proves the new connections carry traffic.
		peer.dropAll();
		waitFor(() -> peer.connectionCount() == 3 && client.getList().size() == 3);
		peer.send(request(xml("S001", "after")));
		assertEquals("RE:" + xml("S001", "after"), new String(peer.received(3000), StandardCharsets.UTF_8));
	}

	/**
	 * Counts live threads whose stack trace mentions SelectorGuardHandler, the loop the client
	 * runs for its selector.
	 */
	private static long selectorLoops() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> Arrays.toString(t.getStackTrace()).contains("SelectorGuardHandler")).count();
	}

	@Test
	public void stopEndsTheSelectorLoop() throws Exception {
		peer = EsbPeerStub.startLong(0, Framing.binary4());
		// Loops left by other tests may still be running, so the count is taken relative to this
		// baseline.
		long before = selectorLoops();
		client = connect(peer.getPort(), 1);
		waitFor(() -> client.getList().size() == 1 && selectorLoops() == before + 1);
		client.stop();
		waitFor(() -> selectorLoops() == before);
	}

	@Test
	public void sendWithoutConnectionIsAnError() throws Exception {
		peer = EsbPeerStub.startLong(0, Framing.binary4());
		int port;
		// a port closed with no thread in accept(): a peer's port can still take a connection while its accept ends
		try (ServerSocket closed = new ServerSocket(0)) {
			// The try-with-resources closes the socket right away, leaving the port with no
			// listener.
			port = closed.getLocalPort();
		}
		client = connect(port, 1);
		IBaseContext ctx = ScliteFactory.getContextPool().create();
		ctx.setLocalizedValue("originalData", "lost".getBytes(StandardCharsets.UTF_8));
		try {
			client.send(ctx);
			fail("a frame with no connection to carry it was taken");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("[0]"));
		}
	}
}
