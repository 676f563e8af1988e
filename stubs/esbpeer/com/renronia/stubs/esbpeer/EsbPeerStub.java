/*
 * Stand-in for the ESB's TCP side that the TCP and NIO connectors talk to, on 127.0.0.1.
 * Short connection: per accepted socket it reads one framed request and answers one framed reply,
 * the bytes of "ANSWER:" followed by the request body, then closes the socket.
 * Long connection: it keeps every client connection, sends framed bodies to them (round-robin) and
 * hands back the frames they send.
 * Framings as the code writes them: digits(n) = n ASCII decimal digits, zero-padded, then the body
 * (002 common/TCPDataHandler.writeBylength, 003 MessageHandler); binary4() = 4-byte big-endian length, then the
 * body (003 FrameDecoder, and SocketWriteTask, which carries ServiceEventHandler's replies on the long connection;
 * 002 ClientHandle); none() = the body is everything until the client shuts its output (TCPDataHandler.readContent).
 */
package com.renronia.stubs.esbpeer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class EsbPeerStub {

	public static final class Framing {

		/** n > 0: digits head; 0: no head; -1: 4-byte binary head */
		private final int head;

		private Framing(int head) {
			this.head = head;
		}

		public static Framing digits(int n) {
			return new Framing(n);
		}

		public static Framing binary4() {
			return new Framing(-1);
		}

		public static Framing none() {
			return new Framing(0);
		}

		/** one frame body; null when the stream ends before a frame starts */
		byte[] read(InputStream is) throws IOException {
			if (head == 0) {
				byte[] body = is.readAllBytes();
				return body.length == 0 ? null : body;
			}
			DataInputStream in = new DataInputStream(is);
			int first = in.read();
			if (first < 0) {
				return null;
			}
			byte[] h = new byte[head > 0 ? head : 4];
			h[0] = (byte) first;
			in.readFully(h, 1, h.length - 1);
			int length = head > 0 ? Integer.parseInt(new String(h, StandardCharsets.US_ASCII).trim())
					: ByteBuffer.wrap(h).getInt();
			byte[] body = new byte[length];
			in.readFully(body);
			return body;
		}

		void write(OutputStream os, byte[] body) throws IOException {
			if (head > 0) {
				StringBuilder sb = new StringBuilder(String.valueOf(body.length));
				while (sb.length() < head) {
					sb.insert(0, '0');
				}
				os.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
			} else if (head < 0) {
				os.write(ByteBuffer.allocate(4).putInt(body.length).array());
			}
			os.write(body);
			os.flush();
		}
	}

	private final ServerSocket server;

	private final Framing framing;

	private final boolean longConnection;

	private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();

	private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();

	private final AtomicInteger next = new AtomicInteger();

	private EsbPeerStub(int port, Framing framing, boolean longConnection) throws IOException {
		this.framing = framing;
		this.longConnection = longConnection;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(this::accept, "esbpeer-accept");
	}

	public static EsbPeerStub startShort(int port, Framing f) throws IOException {
		return new EsbPeerStub(port, f, false);
	}

	public static EsbPeerStub startLong(int port, Framing f) throws IOException {
		return new EsbPeerStub(port, f, true);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int connectionCount() {
		return connections.size();
	}

	/** frames the body to one live connection, round-robin */
	public void send(byte[] body) throws IOException {
		if (connections.isEmpty()) {
			throw new IOException("no client connection");
		}
		Socket socket = connections.get(Math.floorMod(next.getAndIncrement(), connections.size()));
		synchronized (socket) {
			framing.write(socket.getOutputStream(), body);
		}
	}

	/** next whole frame body from any connection, null on timeout */
	public byte[] received(long timeoutMs) {
		try {
			return frames.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	public void dropAll() {
		for (Socket socket : connections) {
			close(socket);
		}
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// closing anyway
		}
		dropAll();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				connections.add(socket);
				daemon(() -> serve(socket), "esbpeer-conn");
			} catch (IOException e) {
				// server closed
			}
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			if (longConnection) {
				byte[] body;
				while ((body = framing.read(in)) != null) {
					frames.add(body);
				}
			} else {
				byte[] body = framing.read(in);
				byte[] prefix = "ANSWER:".getBytes(StandardCharsets.US_ASCII);
				byte[] reply = new byte[prefix.length + (body == null ? 0 : body.length)];
				System.arraycopy(prefix, 0, reply, 0, prefix.length);
				if (body != null) {
					System.arraycopy(body, 0, reply, prefix.length, body.length);
				}
				framing.write(socket.getOutputStream(), reply);
			}
		} catch (IOException e) {
			// connection lost
		} finally {
			close(socket);
		}
	}

	private void close(Socket socket) {
		connections.remove(socket);
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}
}
