/*
 * Drives SocketClientProtocol through one request and reply on a new connection to EsbPeerStub. It
 * runs once with an 8-digit decimal length head and once with no head, where the message ends when
 * the stream closes. The same policy string serves reading and writing and matches the peer's
 * framing. A second test points the connector at a port where nothing listens.
 */
package com.renronia.container.protocol.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.config.ProtocolConfig;
import com.renronia.container.sclite.ContextPatrol;
import com.renronia.stubs.esbpeer.EsbPeerStub;
import com.renronia.stubs.esbpeer.EsbPeerStub.Framing;

/** TCP short connection to the ESB peer stand-in, with an 8-digit length head and with no head. */
public class SocketClientProtocolTest {

	private static SocketClientProtocol connector(int port, String policy) {
		ProtocolConfig config = new ProtocolConfig();
		config.setIp("127.0.0.1");
		config.setPort(port);
		config.setConnectTime(2000);
		config.setReadTime(2000);
		config.setReadEncoding("UTF-8");
		config.setWriteEncoding("UTF-8");
		config.setReadPolicy(policy);
		config.setWritePolicy(policy);
		SocketClientProtocol connector = new SocketClientProtocol();
		connector.setConfig(config);
		connector.start();
		return connector;
	}

	@Test
	public void sendReturnsPeerReply() throws Exception {
		byte[] request = "<Service>报文</Service>".getBytes(StandardCharsets.UTF_8);
		for (String policy : new String[] { "8", "" }) {
			// An empty policy means no head on either side, so the peer starts without framing,
			// while "8" pairs with 8 ASCII digits.
			EsbPeerStub peer = EsbPeerStub.startShort(0, "".equals(policy) ? Framing.none() : Framing.digits(8));
			try {
				RequestContext ctx = ContextPatrol.defaultPool().acquire();
				ctx.setAttribute("originalData", request);
				Object reply = connector(peer.getPort(), policy).send(ctx);
				assertArrayEquals(policy, "ANSWER:<Service>报文</Service>".getBytes(StandardCharsets.UTF_8), (byte[]) reply);
				// send stores the reply under originalData, replacing the request, and returns
				// that same array.
				assertSame(reply, ctx.getAttribute("originalData"));
			} finally {
				peer.stop();
			}
		}
	}

	@Test
	public void absentPeerGivesReadError() throws Exception {
		int port;
		// The port is taken and freed at once, so nothing listens when send connects, and the
		// failure surfaces with the read error message.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		RequestContext ctx = ContextPatrol.defaultPool().acquire();
		ctx.setAttribute("originalData", "x".getBytes(StandardCharsets.UTF_8));
		assertEquals("Transfer read data error", assertThrows(IOException.class, () -> connector(port, "8").send(ctx)).getMessage());
	}
}
