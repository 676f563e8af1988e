/*
 * Static helpers that build and tune blocking sockets. connect is the public entry point: it sets
 * TCP_NODELAY, 64 KB send and receive buffers and the read timeout, then connects within its own
 * connect timeout. connectWithRetry wraps connect in a bounded retry loop. openServer and
 * acceptClient set up and accept server-side sockets.
 */
package com.renronia.container.protocol.imp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 协议内部的Socket工厂
 * 根据配置创建Socket以及服务端Socket<br/>
 * 
 *
 */
public class SocketFactory {

	private static final Log log = LogFactory.getLog(SocketFactory.class);

	/**
	 * 创建服务端的ServerSocket<br/>
	 * 
	 * @param port 监听端口
	 * @return 创立好的ServerSocket
	 * @throws IOException 创建的过程中可能发生的异常
	 */
	private static ServerSocket openServer(int port) throws IOException {
		ServerSocket ss = new ServerSocket();
		InetSocketAddress is = new InetSocketAddress(port);
		// The buffer size is set before bind so it is in place for connections accepted later.
		ss.setReceiveBufferSize(65536);
		ss.bind(is);

		return ss;
	}

	/**
	 * 为客户端创建socket链接<br/>
	 * 
	 * @param server 服务端ServerSocket
	 * @return socket链接
	 */
	private static Socket acceptClient(ServerSocket server) throws IOException {
		// Blocks until a client connects.
		Socket socket = server.accept();
		socket.setKeepAlive(true);
		socket.setReceiveBufferSize(65536);
		socket.setReuseAddress(true);
		socket.setTcpNoDelay(true);
		// With linger off, the 10 is ignored and close returns at once.
		socket.setSoLinger(false, 10);
		return socket;
	}

	/**
	 * 为服务器端创建Socket链接<br/>
	 * 
	 * @param host 远程主机
	 * @param port 远程端口
	 * @param readTimeout 读超时
	 * @param connTimeout 连接超时
	 * @return 创建好的链接
	 */
	public static Socket connect(final String host, final int port,
			final int readTimeout, final int connTimeout) throws IOException {
		Socket socket = new Socket();
		InetSocketAddress sockaddr = new InetSocketAddress(host, port);
		socket.setTcpNoDelay(true);
		socket.setReceiveBufferSize(65536);
		socket.setSendBufferSize(65536);
		socket.setSoLinger(false, 0);
		// Both timeouts are in milliseconds, and 0 for either waits without limit.
		socket.setSoTimeout(readTimeout);
		socket.connect(sockaddr, connTimeout);
		if (log.isDebugEnabled()) {
			log.debug("Establish socket connection with remote server on "
					+ host + ":" + port);
		}
		return socket;
	}

	/**
	 * 为服务器端创建Socket链接，失败时按间隔重试<br/>
	 */
	private static Socket connectWithRetry(final String host, final int port,
			final int connTimeout, final int readTimeout, final int count,
			final int interval) throws IOException {
		// The anonymous Callable's connectLoop runs directly on the caller's thread; call is not
		// used here. connTimeout comes before readTimeout in this signature but after it in
		// connect, and the call below passes them in connect's order.
		return new Callable() {
			public final Socket connectLoop() throws IOException {
				Socket socket = null;
				// Example: count = 3 allows at most three attempts, with an interval-ms sleep
				// after each failure, and then the IOException below. A count of 0 or less makes
				// no attempt and throws at once.
				int retryCount = count;
				while (retryCount > 0) {
					if (log.isDebugEnabled()) {
						log.debug("Reconnect to remote server [" + host + ":"
								+ port + "], retry count=" + retryCount);
					}
					retryCount--;
					try {
						socket = SocketFactory.connect(host, port, readTimeout,
								connTimeout);
						break;
					} catch (IOException e) {
						try {
							e.printStackTrace();
							Thread.currentThread();
							Thread.sleep(interval);
						}catch (InterruptedException interrupted) {
							interrupted.printStackTrace();
						}
					}
				}
				if (socket == null) {
					throw new IOException("Reconnect with " + host + ":" + port
							+ " failed!");
				}
				return socket;
			}

			@Override
			public final Object call() throws Exception {
				return connectLoop();
			}
		}
		.connectLoop();

	}
}
