/*
 * Short-lived TCP client connector: start and stop only toggle a flag, and each send opens a fresh
 * socket to the configured address. It writes the request bytes taken from the context key
 * "originalData", reads the reply, stores the reply back under the same key and then closes the
 * socket. Encodings and read/write stream policies come from the ProtocolConfig, which must be set
 * before start or send. receive does nothing and returns null.
 */
package com.renronia.container.protocol.imp;

import com.renronia.container.core.sclite.IBaseContext;
import com.renronia.container.protocol.ProtocolException;
import com.renronia.container.protocol.IConnector;
import com.renronia.container.protocol.config.ProtocolConfig;
import com.renronia.container.protocol.util.StreamPolicy;
import com.renronia.container.protocol.util.TCPDataHandler;

import java.io.IOException;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  TCP免认证协议连接器.
 */

public class TcpClientConnector implements IConnector {
	private final Log log = LogFactory.getLog(TcpClientConnector.class);
	private ProtocolConfig config;
	private boolean isStarted = false;

	@Override
	public void setConfig(ProtocolConfig config) {
		this.config = config;
	}

	@Override
	public ProtocolConfig getConfig() {
		return config;
	}

	/**
	 * No connection is made here; sockets are created per send call.
	 */
	@Override
	public void start() {
		if (log.isDebugEnabled()) {
			log.debug("Start the socket client, ready to connect with "
					+ config.getIp() + ":" + config.getPort());
		}
		setStarted(true);
	}

	@Override
	public void stop() throws ProtocolException {

		setStarted(false);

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
	public Object send(IBaseContext context) throws IOException {
		String msg;
		// The started flag is the only gate checked before sending.
		if (!isStarted()) {
			msg = "协议没有启动，发送数据失败";
			throw new IOException(msg);
		}
		Socket serviceSocket = null;
		TCPDataHandler handler = new TCPDataHandler();
		handler.setReadEncoding(config.getReadEncoding());
		handler.setWriteEncoding(config.getWriteEncoding());
		handler.setReadPolicy(new StreamPolicy(config.getReadPolicy()));
		handler.setWritePolicy(new StreamPolicy(config.getWritePolicy()));
		// Failures in connect or write are only logged here; execution still continues to the read
		// step below.
		try {
			serviceSocket = TCPSourceHandler.createClientSocket(
					config.getIp(), config.getPort(), config.getReadTime(),
					config.getConnectTime());
			if (log.isDebugEnabled()) {
				log.debug("thread process RemoteSocket:"
						+ serviceSocket.getRemoteSocketAddress());
				log.debug("thread process ServerSocket:"
						+ serviceSocket.getLocalAddress() + ":"
						+ serviceSocket.getLocalPort());
			}
			handler.writeAndShutdown(serviceSocket,
					context.getLocalizedValue("originalData"));
			if (log.isDebugEnabled())
				log.debug("response data:encoding:"
						+ handler.getWriteEncoding()
						+ ":"
						+  new String((byte[]) context
								.getLocalizedValue("originalData"),
								handler.getWriteEncoding()));
		} catch (Throwable e) {
			log.error("serviceSocket write data IOException" + e.getMessage(), e);
		}

		byte[] respdata;
		// Read errors, including a timeout from the configured read time, are wrapped in an
		// IOException and reach the caller.
		try {
			respdata = handler.read(serviceSocket);
			// The reply overwrites the request under "originalData", so callers see the response
			// both here and in the return value.
			context.setLocalizedValue("originalData", respdata);
			if (log.isDebugEnabled()) {
				log.debug("request data,encoding:" + handler.getReadEncoding()
						+ ":" + new String(respdata, handler.getReadEncoding()));
			}

		} catch (Throwable e) {
			log.error("serviceSocket read data IOException" + e.getMessage(), e);
			throw new IOException("Transfer read data error", e);
		} finally {
			if (serviceSocket != null && !serviceSocket.isClosed())
				try {
					serviceSocket.close();
					serviceSocket = null;
				} catch (Throwable e) {
					log.error(
							"serviceSocket close IOException" + e.getMessage(),
							e);
				}
		}
		return respdata;
	}

	@Override
	public void setStarted(boolean isStarted) {
		this.isStarted = isStarted;

	}

}
