/*
 * Keeps a set of persistent non-blocking connections to one configured host and port, all driven
 * by a single selector. start opens the channels and runs SelectorLoop on workerPool. The loop
 * completes connects, attaches a FrameDecoder to each connected channel and adds it to
 * connections, then feeds read bytes to that decoder, which posts frames back to workerPool. send
 * picks a channel round-robin and hands the write to sendPool, and a closed or failed channel goes
 * through removeConnection, which schedules a Reconnector on reconnectPool. Changes to and picks
 * from the shared connections list are made while locking the list itself.
 */
package com.renronia.container.protocol.imp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.ClientConnector;
import com.renronia.container.protocol.ProtocolException;
import com.renronia.container.protocol.config.LongProtocolConfig;
import com.renronia.container.protocol.config.ProtocolConfig;

/**
 * NIO实现SOCKET客户端<br/>
 * 
 *
 */
public class NioSocketClient implements ClientConnector {
	private static final Log log = LogFactory.getLog(NioSocketClient.class);
	private ExecutorService workerPool = null;
	private ExecutorService sendPool = null;
	private ExecutorService reconnectPool = null;
	private List<SocketChannel> connections = new ArrayList<SocketChannel>();
	private Selector selector = openSelector();
	private ProtocolConfig config;
	private boolean started = false;
	/**
	 * Round-robin cursor into connections, read and changed only while holding the connections
	 * lock.
	 */
	private int nextIndex = 0;

	private List<SocketChannel> getConnections() {
		return this.connections;
	}

	public void setConfig(ProtocolConfig config) {
		this.config = config;
	}

	public ProtocolConfig getConfig() {
		return this.config;
	}

	/**
	 * 停止socket客户端参数
	 */
	public void stop() throws ProtocolException {
		// stop expects start to have created the three pools. Shutting down workerPool also ends
		// SelectorLoop, which checks isShutdown on each pass.
		this.workerPool.shutdown();
		this.sendPool.shutdown();
		this.reconnectPool.shutdown();
		this.started = false;
		synchronized (this.connections) {
			// next() is never called, so hasNext only compares against the shrinking size, and the
			// loop removes and closes channels from the tail until the list is empty.
			for (Iterator<SocketChannel> it = this.connections.iterator(); it
					.hasNext();) {
				SocketChannel sc = this.connections.remove(this.connections
						.size() - 1);
				if (sc != null) {
					try {
						sc.close();
					} catch (IOException e) {
						log.error("", e);
					}
				}
			}
		}
	}

	public boolean isStarted() {
		return this.started;
	}

	public int getProtocolMode() {
		return 0;
	}

	/**
	 * 接收数据，此实现总是返回null
	 */
	public Object receive(RequestContext ctx) throws IOException {
		return null;
	}

	/**
	 * 通过渠道安装协议组装好数据 <br/>
	 * 把数据包装到到缓存<br/>
	 * 然后向发送线程池提交任务
	 */
	public Object send(RequestContext ctx) throws IOException {
		// Returns null at once; any reply comes back through the channel's FrameDecoder, not
		// through this method.
		SocketWriteTask handler = new SocketWriteTask(nextConnection(), ctx.getAttribute("originalData"));
		this.sendPool.execute(handler);
		return null;
	}

	public void start() {
		// config must be a LongProtocolConfig here or the cast throws ClassCastException. Each
		// channel connects asynchronously and is registered for OP_CONNECT with its index
		// attached, and a failure on one channel is logged while the rest still start.
		for (int i = 0; i < ((LongProtocolConfig) this.config).getConnectCounts(); i++)
			try {
				SocketChannel client = SocketChannel.open();
				client.configureBlocking(false);
				client.connect(new InetSocketAddress(this.config.getIp(), this.config.getPort()));
				SelectionKey sk = client.register(this.selector, SelectionKey.OP_CONNECT);
				sk.attach(new Integer(i));
			} catch (IOException e) {
				log.error(new StringBuilder().append("初始化创建客户端连接异常:")
						.append(e.getMessage()).toString(), e);
			}
		// The pools exist before the loop starts, since the loop checks workerPool and passes it
		// to each decoder.
		this.workerPool = Executors.newFixedThreadPool(((LongProtocolConfig) this.config).getReadThreads());
		this.sendPool = Executors.newFixedThreadPool(((LongProtocolConfig) this.config).getWriteThreads());
		this.reconnectPool = Executors.newFixedThreadPool(((LongProtocolConfig) this.config).getConnectCounts());

		// The loop holds one workerPool thread until shutdown, so decoded requests run on the
		// remaining readThreads - 1 threads.
		this.workerPool.execute(new SelectorLoop());
		this.started = true;
	}

	/**
	 * Cycles through the live channels and restarts at 0 when removals have shrunk the list below
	 * nextIndex. Example: with three channels and nextIndex 3, index 0 is returned and nextIndex
	 * becomes 1. Returns null when no channel is connected.
	 */
	private SocketChannel nextConnection() {
		synchronized (this.connections) {
			if (this.connections.size() > 0) {
				if (this.nextIndex > this.connections.size() - 1) {
					this.nextIndex = 0;
				}
				return this.connections
						.get(this.nextIndex++);
			}
			log.error("available connection size is [0], return null.");
		}
		return null;
	}

	private static Selector openSelector() {
		try {
			return Selector.open();
		} catch (IOException e) {
			log.error("selector open error", e);
		}
		return null;
	}

	/**
	 * Opens the same pending connections as the first loop in start, without creating pools or the
	 * selector loop.
	 */
	private void initConnections() {
		for (int i = 0; i < ((LongProtocolConfig) this.config).getConnectCounts(); i++)
			try {
				SocketChannel client = SocketChannel.open();
				client.configureBlocking(false);
				client.connect(new InetSocketAddress(this.config.getIp(),
						this.config.getPort()));
				SelectionKey sk = client.register(this.selector, SelectionKey.OP_CONNECT);
				sk.attach(new Integer(i));
			} catch (IOException e) {
				log.error(new StringBuilder().append("初始化创建客户端连接异常:")
						.append(e.getMessage()).toString(), e);
			}
	}

	/**
	 * A reconnect is scheduled even when sc was not in the list, as with the null passed after a
	 * failed connect, so each call adds one replacement attempt.
	 */
	public final void removeConnection(Object sc, long sleep) {
		synchronized (this.connections) {
			this.connections.remove(sc);
		}
		this.reconnectPool.execute(new Reconnector(sleep));
	}

	/**
	 * 等待指定的时间后进行一次重连工作<br/>
	 * 
	 *
	 */
	final class Reconnector implements Runnable {
		private long sleepTime;

		public Reconnector(long sleep) {
			this.sleepTime = sleep;
		}

		/**
		 * An interrupted sleep is only logged and the reconnect still happens. The new channel
		 * gets no attachment, unlike the channels opened in start.
		 */
		public final void run() {
			if (this.sleepTime > 0L)
				try {
					if (log.isInfoEnabled()) {
						log.info(new StringBuilder().append("sleep ")
								.append(this.sleepTime)
								.append("ms, reconnect...").toString());
					}
					Thread.sleep(this.sleepTime);
				} catch (InterruptedException e) {
					NioSocketClient.log.error("", e);
				}
			try {
				SocketChannel sc = SocketChannel.open();
				sc.configureBlocking(false);
				sc.connect(new InetSocketAddress(NioSocketClient.this.config
						.getIp(), NioSocketClient.this.config.getPort()));
				// Registration may wait for a select in progress on another thread; SelectorLoop's
				// 50 ms timeout keeps that wait short.
				sc.register(NioSocketClient.this.selector, SelectionKey.OP_CONNECT);
			} catch (IOException e) {
				NioSocketClient.log.error(new StringBuilder().append("创建客户端连接异常：")
						.append(e.getMessage()).toString(), e);
			}
		}
	}

	/**
	 * 循环监控socket的活动状态<br/>
	 * 如果有活动就进行相关的处理<br/>
     * 如果连接出现异常，启动重连<br/>
     * 
     *
	 */
	final class SelectorLoop implements Runnable {

		public final void run() {
			// The 50 ms select timeout lets the loop notice shutdown even when no channel is
			// active.
			while (!NioSocketClient.this.workerPool.isShutdown())
				try {
					if (NioSocketClient.this.selector.select(50L) != 0) {
						Iterator it = NioSocketClient.this.selector.selectedKeys()
								.iterator();

						while (it.hasNext()) {
							SelectionKey key = (SelectionKey) it.next();
							// Selected keys must be removed by hand, or the selector reports them
							// again on the next select.
							it.remove();
							if (key.isReadable()) {
								SocketChannel sc = (SocketChannel) key.channel();
								FrameDecoder decoder = (FrameDecoder) key
										.attachment();
								// Clearing first lets each read use the whole buffer, and flip
								// then limits get to the bytes just read.
								decoder.readBuffer.clear();
								int len = -1;
								try {
									// A read exception leaves len at -1, so it is handled like end
									// of stream.
									len = sc.read(decoder.readBuffer);
								} catch (Exception e) {
									NioSocketClient.log.error(new StringBuilder()
											.append("连接异常：")
											.append(e.getMessage()).toString(), e);
								}
								if (len == -1) {
									sc.close();
									if (NioSocketClient.log.isInfoEnabled()) {
										NioSocketClient.log.info("close connect and reConnect");
									}
									// Zero delay, so the replacement channel is opened at once.
									NioSocketClient.this.removeConnection(sc,0L);
								} else if (len > 0) {
									byte[] data = new byte[len];
									decoder.readBuffer.flip();
									decoder.readBuffer.get(data);
									decoder.feed(data);
								}
							} else if (key.isConnectable()) {
								SocketChannel sc;
								try {
									sc = (SocketChannel) key.channel();
									// If finishConnect fails, the catch below schedules a retry
									// after 5000 ms.
									sc.finishConnect();

									FrameDecoder decoder = new FrameDecoder(
											NioSocketClient.this.workerPool, sc.socket());
									// Registering the same channel again switches its interest to
									// OP_READ and replaces the index attachment with the decoder.
									SelectionKey sk = sc.register(
											NioSocketClient.this.selector, SelectionKey.OP_READ);
									sk.attach(decoder);
									if (NioSocketClient.log.isInfoEnabled()) {
										NioSocketClient.log.info("connect is successful.");
									}
									// A channel joins the send rotation only after it is connected
									// and registered for reading.
									synchronized (NioSocketClient.this.connections) {
										NioSocketClient.this.connections
												.add(sc);
									}
								} catch (Exception e) {
									NioSocketClient.log.error(
											new StringBuilder().append(
													"connect is error :")
													.append(e.getMessage())
													.toString(), e);
									NioSocketClient.this.removeConnection(
											null,5000L);
								}
							}
							if (NioSocketClient.log.isInfoEnabled())
								NioSocketClient.log.info(new StringBuilder().append("available connection size is [").append(NioSocketClient.this.connections.size()).append("]").toString());
						}
					}
				} catch (Exception e) {
					// Any other error is logged and the loop keeps running.
					NioSocketClient.log.error(new StringBuilder()
							.append("连接异常：").append(e.getMessage()).toString(), e);
				}
		}
	}

	public void setStarted(boolean started) {
		this.started = started;
	}
}
