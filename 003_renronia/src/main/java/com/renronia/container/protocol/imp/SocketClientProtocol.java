/*
 * Sends each request over its own short-lived blocking socket and waits for the reply. start and
 * stop only flip the started flag, which send checks first. send then opens a connection with
 * SocketFactory.connect and writes the request bytes through a MessageHandler configured from
 * config. It reads the reply, stores it back into the context and closes the socket.
 */
package com.renronia.container.protocol.imp;

import java.io.IOException;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.ClientConnector;
import com.renronia.container.protocol.ProtocolException;
import com.renronia.container.protocol.config.ProtocolConfig;
import com.renronia.container.protocol.util.CodecPolicy;
import com.renronia.container.protocol.util.MessageHandler;

/**
 * 处理客户端的请求类<br/>
 * 
 *
 */
public class SocketClientProtocol implements ClientConnector {
	private final Log log = LogFactory.getLog(SocketClientProtocol.class);

	private ProtocolConfig config;

	private boolean started = false;

	/**
	 * @param config the config
	 */
	public void setConfig(ProtocolConfig config) {
		this.config = config;
	}

	/**
	 * @return the config
	 */
	public ProtocolConfig getConfig() {
		return config;
	}

	/**
	 * 启动socket客户端参数
	 */
	public void start() {
		// No connection is opened here; each send connects on its own.
		if (log.isDebugEnabled()) {
			log.debug("Start the socket client, ready to connect with "
					+ config.getIp() + ":" + config.getPort());
		}
		this.setStarted(true);
	}

	/**
	 * 停止socket客户端参数
	 */
	public void stop() throws ProtocolException {
		this.setStarted(false);
	}

	/**
	 * 返回协议是否启动
	 * 
	 * @return true：启动；false：停止
	 */
	public boolean isStarted() {
		return started;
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
	 * 发送请求到指定的服务
	 */
	public Object send(RequestContext ctx) throws IOException {
		if (!isStarted()) {
			String msg = "协议没有启动，发送数据失败";
			throw new IOException(msg);
		}
		Socket serviceSocket = null;
		// A new MessageHandler is built per call, so encodings and codec policies follow the
		// current config.
		MessageHandler mh = new MessageHandler();
		mh.setReadEncoding(config.getReadEncoding());
		mh.setWriteEncoding(config.getWriteEncoding());
		mh.setReadPolicy(new CodecPolicy(config.getReadPolicy()));
		mh.setWritePolicy(new CodecPolicy(config.getWritePolicy()));
		// Errors while connecting or writing are only logged and control still moves on to the
		// read, so the exception a caller sees is the one wrapped there.
		try {
			serviceSocket = SocketFactory.connect(config.getIp(),
					config.getPort(), config.getReadTime(),
					config.getConnectTime());
			if (log.isDebugEnabled()) {
				log.debug("thread process RemoteSocket:"
						+ serviceSocket.getRemoteSocketAddress());
				log.debug("thread process ServerSocket:"
						+ serviceSocket.getLocalAddress() + ":"
						+ serviceSocket.getLocalPort());
			}
			mh.write(serviceSocket, ctx.getAttribute("originalData"));
			if (log.isDebugEnabled()) {
				log.debug("response data:encoding:"
						+ mh.getWriteEncoding()
						+ ":"
						+ new String(((byte[]) ctx.getAttribute("originalData")), mh
								.getWriteEncoding()));
			}
		} catch (Throwable t) {
			log.error("serviceSocket write data IOException" + t.getMessage(),
					t);
		}
		byte[] respdata = null;
		try {
			respdata = mh.read(serviceSocket);//同步
			// The reply replaces the request under the same originalData key, so the caller finds
			// the response where it put the request.
			ctx.setAttribute("originalData", respdata);
			if (log.isDebugEnabled()) {
				log.debug("request data,encoding:" + mh.getReadEncoding() + ":"
						+ new String(respdata, mh.getReadEncoding()));
			}
		} catch (Throwable t) {
			log.error("serviceSocket read data IOException" + t.getMessage(), t);
			// Any read failure, checked or not, reaches the caller as an IOException with its
			// cause kept.
			throw new IOException("Transfer read data error", t);
		} finally {
			// Runs on success and on failure; a null socket left by a failed connect is skipped.
			if (serviceSocket != null && !serviceSocket.isClosed()) {
				try {
					serviceSocket.close();
				} catch (Throwable t) {
					log.error("serviceSocket close IOException" + t.getMessage(), t);
				}
			}
		}
		return respdata;
	}

	/**
	 * 设置协议是否启动
	 */
	public void setStarted(boolean started) {
		this.started = started;
	}
}
