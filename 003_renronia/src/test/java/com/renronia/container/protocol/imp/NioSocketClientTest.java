/*
 * Checks NioSocketClient on long connections to EsbPeerStub with 4-byte length framing. Inbound
 * frames are routed through ServiceRegistry to the sample service, outbound frames are sent from a
 * RequestContext, and both connections must come back after the peer drops them all. The same
 * client carries traffic both ways on connections it opened itself.
 */
package com.renronia.container.protocol.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import com.renronia.common.ServiceRegistry;
import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.config.LongProtocolConfig;
import com.renronia.container.sclite.ContextPatrol;
import com.renronia.stubs.esbpeer.EsbPeerStub;
import com.renronia.stubs.esbpeer.EsbPeerStub.Framing;

/**
 * NIO long connections to the ESB peer stand-in (4-byte length frames). Inbound frames go to the
 * sample service of conf/api_*.xml, whose reply ("REPLY:" + request) shows the frame was decoded whole.
 */
public class NioSocketClientTest {

	public static void awaitConnections(EsbPeerStub peer, int count) throws InterruptedException {
		// Polls up to 300 times at 10 ms, about 3 seconds, then asserts, so a slow connect fails
		// with the real count instead of hanging.
		for (int i = 0; i < 300 && peer.connectionCount() != count; i++) {
			Thread.sleep(10);
		}
		assertEquals(count, peer.connectionCount());
	}

	/** a request frame body: a type byte (FrameDecoder drops it), then the message */
	public static byte[] request(String serviceId, String body) {
		// The leading T is the type byte; assertReply cuts the same single byte, so the expected
		// reply matches what the service received.
		return ("T<Service><SysHead><SvcCd>" + serviceId + "</SvcCd></SysHead><Body>" + body + "</Body></Service>")
				.getBytes(StandardCharsets.UTF_8);
	}

	public static void assertReply(EsbPeerStub peer, byte[] request) {
		byte[] message = Arrays.copyOfRange(request, 1, request.length);
		assertEquals("REPLY:" + new String(message, StandardCharsets.UTF_8),
				new String(peer.received(3000), StandardCharsets.UTF_8));
	}

	public static NioSocketClient start(int port, int connections) {
		LongProtocolConfig config = new LongProtocolConfig();
		config.setIp("127.0.0.1");
		config.setPort(port);
		config.setConnectCounts(connections);
		// Three read threads and one write thread; connectCounts sets how many connections start
		// opens, two in the test below.
		config.setReadThreads(3);
		config.setWriteThreads(1);
		NioSocketClient client = new NioSocketClient();
		client.setConfig(config);
		client.start();
		return client;
	}

	@Test
	public void framesOutAndInAndReconnect() throws Exception {
		ServiceRegistry.getInstance().load(".");
		EsbPeerStub peer = EsbPeerStub.startLong(0, Framing.binary4());
		NioSocketClient client = start(peer.getPort(), 2);
		try {
			assertTrue(client.isStarted());
			awaitConnections(peer, 2);
			char[] big = new char[2000];
			Arrays.fill(big, 'x');
			// larger than the 512-byte read buffer: arrives in several reads
			byte[] request = request("S001", new String(big));
			peer.send(request);
			assertReply(peer, request);

			RequestContext ctx = ContextPatrol.defaultPool().acquire();
			// The second frame is over 2000 bytes, so sending must also write a frame longer than
			// one buffer; each peer read must equal exactly the bytes sent.
			for (String out : new String[] { "frame-1", "frame-2 " + new String(big) }) {
				ctx.setAttribute("originalData", out.getBytes(StandardCharsets.UTF_8));
				client.send(ctx);
				assertArrayEquals(out.getBytes(StandardCharsets.UTF_8), peer.received(3000));
			}

			// After dropAll the client must reconnect both links on its own, and a reconnected
			// link must carry inbound requests again.
			peer.dropAll();
			awaitConnections(peer, 2);
			request = request("S001", "again");
			peer.send(request);
			assertReply(peer, request);
		} finally {
			client.stop();
			peer.stop();
		}
		assertTrue(!client.isStarted());
	}
}
