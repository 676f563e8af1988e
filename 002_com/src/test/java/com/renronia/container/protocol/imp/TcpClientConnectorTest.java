/*
 * Checks TcpClientConnector sending over short TCP connections to loopback peers. connector builds
 * a ProtocolConfig with UTF-8 encodings, fixed connect and read timeouts and one policy string
 * used for both reading and writing, then starts it. send puts the text's UTF-8 bytes into a
 * pooled context as originalData and decodes the byte array reply. The tests cover a peer that
 * frames with an 8-digit length head and one with no head, a port with no listener, and a reply
 * shorter than its head announces. Both failure cases reach the caller as an IOException with the
 * message "Transfer read data error".
 */
package com.renronia.container.protocol.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.renronia.container.core.sclite.IBaseContext;
import com.renronia.container.protocol.config.ProtocolConfig;
import com.renronia.container.sclite.ScliteFactory;
import com.renronia.stubs.esbpeer.EsbPeerStub;
import com.renronia.stubs.esbpeer.EsbPeerStub.Framing;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** TCP short connection through TcpClientConnector.send(ctx). */
public class TcpClientConnectorTest {

	/**
	 * The policy string must match the peer's framing: the tests pair "8" with an 8-digit head and
	 * "0" with no head.
	 */
	private static TcpClientConnector connector(int port, String policy) {
		ProtocolConfig config = new ProtocolConfig();
		config.setIp("127.0.0.1");
		config.setPort(port);
		config.setConnectTime(2000);
		config.setReadTime(5000);
		config.setReadEncoding("UTF-8");
		config.setWriteEncoding("UTF-8");
		config.setReadPolicy(policy);
		config.setWritePolicy(policy);
		TcpClientConnector connector = new TcpClientConnector();
		connector.setConfig(config);
		connector.start();
		return connector;
	}

	private static String send(TcpClientConnector connector, String text) throws Exception {
		IBaseContext ctx = ScliteFactory.getContextPool().create();
		ctx.setLocalizedValue("originalData", text.getBytes(StandardCharsets.UTF_8));
		return new String((byte[]) connector.send(ctx), StandardCharsets.UTF_8);
	}

	@Test
	public void sendReturnsThePeersReplyWithAndWithoutLengthHead() throws Exception {
		// Port 0 gives the stub a free port, which getPort then reports to the connector.
		EsbPeerStub peer = EsbPeerStub.startShort(0, Framing.digits(8));
		try {
			assertEquals("ANSWER:请求 A", send(connector(peer.getPort(), "8"), "请求 A"));
		} finally {
			peer.stop();
		}
		peer = EsbPeerStub.startShort(0, Framing.none());
		try {
			assertEquals("ANSWER:request B", send(connector(peer.getPort(), "0"), "request B"));
		} finally {
			peer.stop();
		}
	}

	@Test
	public void absentPeerGivesTheReadError() throws Exception {
		// Binding and closing a ServerSocket yields a port that was free a moment ago and now has
		// no listener.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		try {
			send(connector(port, "8"), "nobody");
			fail("no error without a peer");
		} catch (IOException e) {
			assertEquals("Transfer read data error", e.getMessage());
		}
	}

	@Test
	public void replyShorterThanItsLengthHeadIsAnError() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		Thread peer = new Thread(() -> {
			try (Socket s = server.accept()) {
				// The peer consumes the whole request up to end of stream before it answers.
				s.getInputStream().readAllBytes();
				// The head "00000010" announces 10 bytes, but only the 3 bytes of "abc" follow.
				s.getOutputStream().write("00000010abc".getBytes(StandardCharsets.US_ASCII));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		peer.start();
		try {
			send(connector(server.getLocalPort(), "8"), "short");
			fail("a 3-byte reply announced as 10 bytes was accepted");
		} catch (IOException e) {
			assertEquals("Transfer read data error", e.getMessage());
		} finally {
			// Joining with a 5-second limit keeps a stuck peer thread from hanging the test.
			peer.join(5000);
			server.close();
		}
	}
}
