/*
 * Checks SocketConnector.connect against a short-connection ESB peer stub that uses an 8-digit
 * length head. A live peer gives an open socket with the requested read timeout and an answer, and
 * a port with no listener gives ConnectException.
 */
package com.renronia.container.protocol.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renronia.stubs.esbpeer.EsbPeerStub;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketConnectorTest {

	@Test
	public void connectTalksToThePeerAndAnAbsentPeerIsRefused() throws Exception {
		EsbPeerStub peer = EsbPeerStub.startShort(0, EsbPeerStub.Framing.digits(8));
		try (Socket socket = SocketConnector.connect("127.0.0.1", peer.getPort(), 1500, 2000)) {
			assertTrue(socket.isConnected() && !socket.isClosed());
			// The first timeout argument, 1500, is expected to become the socket's SO_TIMEOUT.
			assertEquals(1500, socket.getSoTimeout());
			// The frame is the 8-digit zero-padded length 00000005 followed by the 5-byte body,
			// and the answer is read back the same way, head first.
			socket.getOutputStream().write("00000005hello".getBytes());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[8];
			in.readFully(head);
			byte[] body = new byte[Integer.parseInt(new String(head))];
			in.readFully(body);
			assertEquals("ANSWER:hello", new String(body));
		} finally {
			peer.stop();
		}

		int freePort;
		// Binding port 0 and closing the socket at once leaves a port with no listener.
		try (ServerSocket probe = new ServerSocket(0)) {
			freePort = probe.getLocalPort();
		}
		try {
			SocketConnector.connect("127.0.0.1", freePort, 1500, 2000);
			fail("no peer, yet a socket came back");
		} catch (ConnectException e) {
		}
	}
}
