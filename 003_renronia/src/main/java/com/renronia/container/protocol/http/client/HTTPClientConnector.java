/*
 * Wraps an Apache HttpClient behind the ClientConnector lifecycle. start turns the
 * HTTPProtocolConfig into connection parameters and a scheme registry, builds a thread-safe pooled
 * connection manager and client, and launches a monitor thread that keeps pruning expired and idle
 * pooled connections. send passes the context's "originalData" attribute to
 * HTTPDataHandler.writeAndRead with the shared client and config, and returns its result. The
 * config must be set before start, either by setConfig or by the constructor that takes another
 * connector; send throws until start has run, and stop shuts the pool and asks the monitor to end.
 */
package com.renronia.container.protocol.http.client;

import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.ClientConnector;
import com.renronia.container.protocol.config.ProtocolConfig;
import com.renronia.container.protocol.http.HTTPDataHandler;
import com.renronia.container.protocol.http.HTTPProtocolConfig;
import com.renronia.container.util.common.MessageFormatter;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * 客户端连接器
 */
public class HTTPClientConnector implements ClientConnector {
	private static final Log log = LogFactory.getLog(HTTPClientConnector.class);

	/**
	 * Read only in start and send; setConfig replaces it wholesale, so changes take effect on the
	 * next start.
	 */
	private HTTPProtocolConfig config;

	/**
	 * Created in start; the monitor thread also locks on this object while it prunes connections.
	 */
	private HttpClient httpClient;

	/**
	 * Used for log messages; start fills it from the config's URI string.
	 */
	private String uri = "";

	private IdleConnectionMonitor monitorThread = null;

	/**
	 * Guards start and stop so that a second call in the same state returns at once.
	 */
	private boolean isStarted = false;

	public HTTPClientConnector() {
	}

	public HTTPClientConnector(ClientConnector clientConnector) {
		// Shares the other connector's config object, which must be an HTTPProtocolConfig or the
		// cast throws ClassCastException.
		this.config = (HTTPProtocolConfig) clientConnector.getConfig();
	}

	@Override
	public void start() {
		if (isStarted()) {
			return;
		}

		// One params object carries both socket options and pool limits and is given to both the
		// connection manager and the client.
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, config
				.getAdvancedParams().getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(params, config.getAdvancedParams()
				.getReadTimeout());
		HttpConnectionParams.setTcpNoDelay(params, config.getAdvancedParams()
				.isTcpNoDelay());
		HttpConnectionParams.setLinger(params, config.getAdvancedParams()
				.getSoLinger());
		ConnManagerParams.setMaxTotalConnections(params, config
				.getAdvancedParams().getMaxConnCount());
		// A ConnPerRouteBean built from one number applies that same cap to every route.
		ConnManagerParams.setMaxConnectionsPerRoute(params,
				new ConnPerRouteBean(config.getAdvancedParams()
						.getConnPerHostCount()));

		SchemeRegistry sr = new SchemeRegistry();
		URI uri = URI.create(config.getCommonConfig().getUri());
		String curScheme = uri.getScheme();
		try {
			sr.register(HttpSchemeSimpleFactory.getInstance().createScheme(
					curScheme, this.config.getSecurity()));
		} catch (Exception e) {
			// A failed scheme creation, such as a missing keystore for https, is only logged, and
			// start carries on.
			log.error(e.getMessage(), e);
		}

		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				sr);
		httpClient = new DefaultHttpClient(cm, params);
		this.uri = config.getCommonConfig().getUri();

		monitorThread = new IdleConnectionMonitor(cm);
		monitorThread.start();

		if (log.isDebugEnabled()) {
			log.debug("Start HTTP client connector, uri=" + this.uri);
		}
		// Set last, so the flag becomes true only once the client and monitor exist.
		isStarted = true;
	}

	@Override
	public void stop() {
		if (!isStarted()) {
			return;
		}

		if (httpClient != null) {
			// Shutting the manager closes pooled connections; a later start builds a fresh manager
			// and client.
			httpClient.getConnectionManager()
					.shutdown();
		}

		if (monitorThread != null) {
			// requestStop only sets a flag, so the monitor exits after its current wait of up to
			// ten seconds.
			monitorThread.requestStop();
		}

		if (log.isDebugEnabled())
			log.debug("Stop HTTP cleint connector, uri=" + uri);
		isStarted = false;
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public Object receive(RequestContext context) throws IOException {
		// This connector only sends; receive always returns null.
		return null;
	}

	@Override
	public Object send(RequestContext context) throws IOException {
		if (!isStarted()) {
			String msg = "协议没有启动，发送数据失败";
			throw new IOException(msg);
		}

		// writeAndRead takes an array, so the single payload is wrapped in a one-element array.
		Object obj = context.getAttribute("originalData");
		Object[] objs = { obj };

		Object result = null;
		try {
			result = HTTPDataHandler.writeAndRead(this.httpClient, objs,
					this.config, context);
		} catch (SocketTimeoutException e) {
			result = e;
			throw e;
		}

		if (log.isDebugEnabled()) {
			log.debug("HTTPClient has received response message:\n"
					+ MessageFormatter.dump(result));
		}
		return result;
	}

	/**
	 * 内部线程类，定时检查超时连接
	 */
	final class IdleConnectionMonitor extends Thread {
		private ClientConnectionManager connectionManager = null;

		private boolean stopped = false;

		/**
		 * Milliseconds the monitor waits between sweeps.
		 */
		private int waitInterval = 10000; // 10 seconds

		/**
		 * Pooled connections idle longer than this many seconds are closed on each sweep.
		 */
		private int idleSeconds = 5; // 5 seconds

		private IdleConnectionMonitor(ClientConnectionManager ccm,
				int clearInterval, int idleTime) {
			connectionManager = ccm;
			this.waitInterval = 10000;
			this.idleSeconds = 5;
		}

		/**
		 * The delegated constructor always sets a ten-second sweep interval and a five-second idle
		 * limit.
		 */
		IdleConnectionMonitor(ClientConnectionManager ccm) {
			this(ccm, 10000, 5);
		}

		@Override
		public final void run() {
			while (!stopped) {
				// Locks on the outer connector's httpClient, which start assigns before starting
				// this thread.
				synchronized (httpClient) {
					connectionManager.closeExpiredConnections();
					connectionManager.closeIdleConnections(idleSeconds,
							TimeUnit.SECONDS);
				}
				try {
					synchronized (this) {
						// Waits on the monitor object itself for up to waitInterval milliseconds
						// before the next sweep.
						wait(waitInterval);
					}
				} catch (InterruptedException e) {
					// An interrupt ends the thread with a RuntimeException rather than a quiet
					// exit.
					throw new RuntimeException(
							"HTTP idle monitor thread is interrupted unexpectly",
							e);
				}
			}
		}

		final void requestStop() {
			stopped = true;
		}
	}

	@Override
	public void setConfig(ProtocolConfig config) {
		this.config = (HTTPProtocolConfig) config;
	}

	@Override
	public ProtocolConfig getConfig() {
		return config;
	}

	@Override
	public int getProtocolMode() {
		return 0;
	}

	@Override
	public void setStarted(boolean started) {
		// Sets only the flag, which start, stop and send all consult; it builds or tears down
		// nothing.
		this.isStarted = started;
	}
}
