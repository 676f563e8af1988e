/*
 * Persistent non-blocking TCP client connector that keeps several SocketChannels to one address,
 * all sharing one Selector. start begins the configured number of non-blocking connects, creates
 * read, write and reconnect thread pools sized from LongProtocolConfig, and runs the selector loop
 * on one read-pool thread. The loop completes connects, adds connected channels to the shared
 * list, hands incoming bytes to each channel's ClientKeyObj and replaces dropped connections
 * through the reconnect pool. send picks a channel round-robin and passes the request bytes to a
 * ClientHandle on the write pool, returning null at once.
 */
package com.renronia.container.protocol.imp;

import com.renronia.container.core.sclite.IBaseContext;
import com.renronia.container.protocol.ProtocolException;
import com.renronia.container.protocol.IConnector;
import com.renronia.container.protocol.config.LongProtocolConfig;
import com.renronia.container.protocol.config.ProtocolConfig;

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

/**
 * TCP免认证协议连接器.
 */

public class TcpNioClientConnector implements IConnector {
	private final static Log log = LogFactory
			.getLog(TcpNioClientConnector.class);
	private ExecutorService readThreadpool = null;
	private ExecutorService writeThreadpool = null;
	private ExecutorService reconnThreadpool = null;
	/**
	 * Holds only channels whose connect has finished; access is synchronized on the list because
	 * the selector, reconnect and sending threads all touch it.
	 */
	private List<SocketChannel> list = new ArrayList<SocketChannel>();
	/**
	 * Opened when the connector is constructed; getSelector returns null if opening fails.
	 */
	private Selector selector = getSelector();
	private ProtocolConfig config;
	private boolean isStarted = false;
	private int index = 0;

	public List<SocketChannel> getList() {
		return list;
	}

	@Override
	public void setConfig(ProtocolConfig config) {
		this.config = config;
	}

	@Override
	public ProtocolConfig getConfig() {
		return config;
	}

	@Override
	public void stop() throws ProtocolException {
		if (!isStarted()) {
			return;
		}
		setStarted(false);
		// Shutting down the read pool ends the selector loop, which then closes the remaining
		// channels and the selector itself.
		readThreadpool.shutdown();
		writeThreadpool.shutdown();
		reconnThreadpool.shutdown();
		synchronized (list) {
			Iterator<SocketChannel> iter = list.iterator();
			while (iter.hasNext()) {
				// Each pass removes the last element, so the loop drains the list until it is
				// empty and closes every channel.
				SocketChannel socketChannel = list.remove(list.size() - 1);
				if (null != socketChannel)
					try {
						socketChannel.close();
					} catch (IOException e) {
						log.error("", e);
					}
			}
		}

	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public int getProtocolMode() {
		return 0;
	}

	@Override
	public Object receive(IBaseContext context) throws IOException {
		return null;
	}

	@Override
	public  Object send(IBaseContext context) throws IOException {
		SocketChannel socketChannel = getSocketChannel();
		if (socketChannel == null) {
			throw new IOException("available connection size is [0], nothing sent");
		}
		ClientHandle handler = new ClientHandle(socketChannel,
				context.getLocalizedValue("originalData"));
		writeThreadpool.execute(handler);
		return null;
	}

	@Override
	public void start() {
		// config must be a LongProtocolConfig. The connects started here only complete once the
		// selector loop below is running.
		init();
		readThreadpool = Executors
				.newFixedThreadPool(((LongProtocolConfig) config)
						.getReadThreads());
		writeThreadpool = Executors
				.newFixedThreadPool(((LongProtocolConfig) config)
						.getWriteThreads());
		reconnThreadpool = Executors
				.newFixedThreadPool(((LongProtocolConfig) config)
						.getConnectCounts());
		// The selector loop occupies one read-pool thread until that pool is shut down.
		readThreadpool.execute(new SelectorGuardHandler());
		setStarted(true);
	}

	/**
	 * Returns the next available connection in round-robin order, or null if none.
	 */
	public SocketChannel getSocketChannel() {
		synchronized (list) {
			if (list.size() > 0) {
				// Example: with three channels and index 3, index wraps to 0, list[0] is returned
				// and index becomes 1. The same check recovers when the list has shrunk below the
				// cursor.
				if (index > list.size() - 1) {
					index = 0;
				}
				return list.get(index++);
			} else {
				log.error("available connection size is [0], return null.");
				return null;
			}
		}

	}

	public static Selector getSelector() {
		Selector s = null;
		try {
			s = Selector.open();
		} catch (IOException e) {
			log.error("selector open error", e);
		}
		return s;
	}

	public void init() {
		int size = ((LongProtocolConfig) config).getConnectCounts();
		for (int i = 0; i < size; i++) {
			SocketChannel client = null;
			try {
				client = SocketChannel.open();
				client.configureBlocking(false);
				client.connect(new InetSocketAddress(config.getIp(), config
						.getPort()));
				SelectionKey selectionKey = client.register(selector,
						SelectionKey.OP_CONNECT);
				// Once the connect completes, this Integer is replaced by a ClientKeyObj.
				selectionKey.attach(new Integer(i));
			} catch (IOException e) {
				log.error("初始化创建客户端连接异常:" + e.getMessage(), e);
			}
		}

	}

	private class SelectorGuardHandler implements Runnable {

		public void run() {
			while (!readThreadpool.isShutdown()) {
				try {
					// The 50 ms timeout lets the loop notice a pool shutdown even when no events
					// arrive.
					if (0 == selector.select(50))
						continue;
					Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
					while (iterator.hasNext()) {
						SelectionKey selectionKey = iterator.next();
						// The key must be removed from the selected set, or it would be handled
						// again after the next select.
						iterator.remove();
						if (selectionKey.isReadable()) {
							SocketChannel sc = (SocketChannel) selectionKey
									.channel();
							ClientKeyObj obj = (ClientKeyObj) selectionKey
									.attachment();
							obj.buffer.clear();
							int readCount = -1;
							try {
								readCount = sc.read(obj.buffer);
							} catch (Exception e) {
								log.error("连接异常：" + e.getMessage(), e);
							}
							// -1 means end of stream or a failed read, since readCount keeps its
							// initial value when read throws. Closing the channel cancels its key,
							// and a replacement connect is scheduled with no delay.
							if (readCount == -1) {
								sc.close();
								if (log.isInfoEnabled()) {
									log.info("close connect and reConnect");
								}
								reConnect(sc, 0);
							} else if (readCount > 0) {
								byte[] b = new byte[readCount];
								obj.buffer.flip();
								obj.buffer.get(b);
								obj.append(b);
							}
						} else if (selectionKey.isConnectable()) {
							try {
								SocketChannel sc = (SocketChannel) selectionKey
										.channel();
								sc.finishConnect();
								ClientKeyObj obj = new ClientKeyObj(
										readThreadpool);
								obj.channel = sc;
								// Registering an already registered channel reuses its key and
								// switches its interest from connect to read.
								SelectionKey key = sc.register(selector,
										SelectionKey.OP_READ);
								key.attach(obj);
								if (log.isInfoEnabled()) {
									log.info("connect is successful.");
								}
								synchronized (list) {
									list.add(sc);
								}
							} catch (Exception e) {
								log.error("connect is error :" + e.getMessage(),
										e);
								// Passing null removes nothing from the list; it only schedules a
								// new connect after 5 seconds.
								reConnect(null, 5000);
							}
						}
						if (log.isInfoEnabled())
							log.info("available connection size is [" + list.size()
									+ "]");
					}
				} catch (Exception e) {
					log.error("连接异常：" + e.getMessage(), e);
				}

			}
			// stopped: close the connections still pending and the selector
			for (SelectionKey key : selector.keys()) {
				try {
					key.channel().close();
				} catch (IOException e) {
					log.error("", e);
				}
			}
			try {
				selector.close();
			} catch (IOException e) {
				log.error("", e);
			}
		}
	}

	public void reConnect(Object o, long sleepTime) {
		synchronized (list) {
			list.remove(o);
		}
		reconnThreadpool.execute(new ReConnectHandler(sleepTime));
	}

	private class ReConnectHandler implements Runnable {
		private long sleepTime;

		public ReConnectHandler(long sleepTime) {
			this.sleepTime = sleepTime;
		}

		public void run() {
			if (sleepTime > 0) {
				try {
					if (log.isInfoEnabled())
						log.info("sleep " + sleepTime + "ms, reconnect...");
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					log.error("", e);
				}
			}
			SocketChannel sc = null;
			try {
				sc = SocketChannel.open();
				sc.configureBlocking(false);
				sc.connect(new InetSocketAddress(config.getIp(), config
						.getPort()));
				// No attachment is set here; the selector loop completes this connect the same way
				// as the initial ones.
				sc.register(selector, SelectionKey.OP_CONNECT);
			} catch (IOException e) {
				log.error("创建客户端连接异常：" + e.getMessage(), e);
				if (sc != null) {
					try {
						sc.close();
					} catch (IOException e1) {
						log.error("", e1);
					}
				}
				// A failed attempt schedules another one after 5 seconds, so retries repeat
				// without limit while the reconnect pool accepts tasks.
				reConnect(null, 5000);
			}
		}

	}

	@Override
	public void setStarted(boolean isStarted) {
		this.isStarted = isStarted;

	}

}
