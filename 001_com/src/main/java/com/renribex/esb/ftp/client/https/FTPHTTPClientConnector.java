/*
 * Implements a ProtocolConnector that acts as an HTTP client. start builds an Apache HttpClient
 * from the HTTPProtocolConfig's advanced parameters (timeouts, linger, pool limits), using a
 * thread-safe pooled connection manager whose scheme registry holds only the scheme of the
 * configured URI. send takes the connection's "originalData" bytes, passes them to
 * HTTPDataHandler.writeRequest and returns that result. stop shuts the pool down. A config must be
 * supplied, through the copying constructor or setConfig, before start runs, and send fails until
 * start has run.
 */
package com.renribex.esb.ftp.client.https;

import com.renronia.container.core.sclite.CachedConnection;
import com.renronia.container.protocol.ProtocolConnector;
import com.renronia.container.protocol.config.ProtocolConfig;
import com.renronia.container.protocol.http.HTTPDataHandler;
import com.renronia.container.protocol.http.HTTPProtocolConfig;
import com.renronia.container.protocol.http.client.HTTPClientConnector;
import com.renronia.container.protocol.http.client.HttpSchemeSimpleFactory;
import com.renronia.container.util.common.MessageDumper;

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
 * HTTP客户端协议连接器类
 * 
 * <p>
 * 该类用于提供基于HTTP请求/响应模式的客户端功能
 * </p>
 */
public class FTPHTTPClientConnector implements ProtocolConnector {

	/**
	 * The logger uses HTTPClientConnector's class, so this connector's messages appear under that
	 * category.
	 */
	private static final Log log = LogFactory
			.getLog(HTTPClientConnector.class);

	/**
	 * HTTP协议配置类
	 */
	private HTTPProtocolConfig config;

	/**
	 * Http客户端对象
	 */
	private HttpClient httpClient;

	/**
	 * 构造函数
	 */
	public FTPHTTPClientConnector() {

	}

	/**
	 * HTTP监听类构造函数
	 * 
	 * @param clientConnector
	 */
	public FTPHTTPClientConnector(ProtocolConnector clientConnector) {
		super();
		// Shares the other connector's config object; the cast throws ClassCastException if that
		// config is not an HTTPProtocolConfig.
		this.config = (HTTPProtocolConfig) clientConnector.getConfig();
	}

	/**
	 * Set in start and read only by the debug messages in start and stop.
	 */
	private String uri = ""; // 用于日志输出

	// 空闲连接处理线程
	private IdleConnectionMonitor monitorThread = null;

	// 启动状态
	private boolean isStarted = false;

	private int messLen = 4;

	/**
	 * 启动HTTP客户端协议连接器
	 */
	@Override
	public void start() {

		// An early return on repeat calls keeps the existing client and pool from being replaced.
		if (isStarted()) {
			return;
		}

		// 调整Http Client 参数
		BasicHttpParams params = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(params, config
				.getAdvancedParams().getConnectionTimeout());

		HttpConnectionParams.setSoTimeout(params, config.getAdvancedParams()
				.getReadTimeout());

		HttpConnectionParams.setTcpNoDelay(params, config.getAdvancedParams()
				.isTcpNoDelay());

		HttpConnectionParams.setLinger(params, config.getAdvancedParams()
				.getSoLinger());

		HttpConnectionParams.setSoKeepalive(params, false);

		// 连接池配置
		ConnManagerParams.setMaxTotalConnections(params, config
				.getAdvancedParams().getMaxConnCount());

		// A ConnPerRouteBean built from one value applies the same connection cap to every host.
		ConnManagerParams.setMaxConnectionsPerRoute(params,
				new ConnPerRouteBean(config.getAdvancedParams()
						.getConnPerHostCount()));

		// 创建SchemeRegistry,保存支持的schema
		SchemeRegistry sr = new SchemeRegistry();
		URI uri = URI.create(config.getCommonConfig().getUri());
		String curScheme = uri.getScheme();
		try {
			// Only the scheme of the configured URI is registered, for example "https" together
			// with the security settings. A failure here is logged, and start still completes with
			// an empty registry.
			sr.register(HttpSchemeSimpleFactory.getInstance().createScheme(
					curScheme, config.getSecurity()));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		// 创建 http Client
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, sr);
		// Every send call shares this client and its pool; ThreadSafeClientConnManager allows that
		// concurrent use.
		this.httpClient = new DefaultHttpClient(cm, params);
		this.uri = config.getCommonConfig().getUri();

		if (log.isDebugEnabled()) {
			log.debug("Start HTTP client connector, uri=" + this.uri);
		}

		// 设置启动标志
		isStarted = true;
	}

	/**
	 * 内部线程类，用于检查和释放空闲超时的Http连接
	 */
	final class IdleConnectionMonitor extends Thread {

		private ClientConnectionManager connectionManager = null;

		/**
		 * Set by requestStop and checked once per loop, so the thread ends only after its current
		 * wait has finished.
		 */
		private boolean stopRequested = false;

		// 缺省等待的时间10秒钟
		private int waitMillis = 10000;
		/**
		 * 空闲连接时间(s)，缺省5秒钟
		 */
		private int idleTimeoutSeconds = 5;

		private IdleConnectionMonitor(ClientConnectionManager ccm) {
			this(ccm, 10000, 5);
		}

		private IdleConnectionMonitor(ClientConnectionManager ccm,
				int clearInterval, int idleTime) {
			super();
			connectionManager = ccm;
			// Sets the same 10000 ms wait and 5 s idle limit as the field initializers.
			waitMillis = 10000;
			idleTimeoutSeconds = 5;

		}

		/**
		 * 定时检查超时空闲的连接，并释放 默认10秒检查一次，最大空闲时间5秒钟
		 */
		@Override
		public final void run() {
			while (!stopRequested) {
				// Locks on the outer connector's client, so start must already have set
				// httpClient; otherwise this throws NullPointerException.
				synchronized (httpClient) {
					connectionManager.closeExpiredConnections();
					connectionManager
							.closeIdleConnections(idleTimeoutSeconds, TimeUnit.SECONDS);
				}
				try {
					synchronized (this) {
						// wait needs the monitor of this object, and nothing in these files calls
						// notify on it, so each pass sleeps for the full waitMillis.
						wait(waitMillis);
					}
				} catch (InterruptedException e) {
					// An interrupt ends the thread with an unchecked exception instead of a quiet
					// exit.
					throw new RuntimeException(
							"HTTP idle monitor thread is interrupted unexpectly",
							e);
				}
			}

		}

		final void requestStop() {
			stopRequested = true;
		}
	}

	/**
	 * 设置协议配置
	 * 
	 * @param config
	 *            连接器协议配置类
	 */
	@Override
	public void setConfig(ProtocolConfig config) {
		this.config = (HTTPProtocolConfig) config;
	}

	/**
	 * 获取协议配置
	 * 
	 * @return 连接器协议配置类
	 */
	@Override
	public ProtocolConfig getConfig() {
		return config;
	}

	/**
	 * 返回HTTP协议模式
	 * 
	 * @return 协议模式
	 */
	@Override
	public int getProtocolMode() {
		return 0;
	}

	@Override
	public void setStarted(boolean started) {
		// Only the flag changes; no client is built or shut down, yet start, stop and send all
		// obey the new value.
		isStarted = started;
	}

	/**
	 * 停止监听
	 */
	@Override
	public void stop() {
		if (!isStarted()) {
			return;
		}
		// 关闭所有连接
		if (httpClient != null) {
			// This closes every pooled connection; the next start from the stopped state builds a
			// new client.
			httpClient.getConnectionManager()
					.shutdown();
		}

		// 停止空闲连接检查(如果需要)
		if (monitorThread != null) {
			// This only raises the flag, so the thread stops after its current wait.
			monitorThread.requestStop();
		}

		if (log.isDebugEnabled()) {
			log.debug("Stop HTTP cleint connector, uri=" + uri);
		}

		// 清除启动标志
		isStarted = false;
	}

	/**
	 * 判断是否以及启动监听
	 * 
	 * @return true－已经启动监听,false－没有启动监听
	 */
	@Override
	public boolean isStarted() {
		return this.isStarted;
	}

	/**
	 * 接收数据
	 * 
	 * <p>
	 * HTTP客户端模式下，不需要接收该方法
	 * </p>
	 * 
	 * @return null
	 * @throws IOException
	 */
	@Override
	public Object receive(CachedConnection connection) throws IOException {
		return null;
	}

	/**
	 * 发送数据
	 * 
	 * <p>
	 * 模拟HTTP的客户端请求，发起响应
	 * </p>
	 * 
	 * @param conn
	 *            需要发送的数据
	 * @return 接收到数据
	 * @throws IOException
	 */
	@Override
	public Object send(CachedConnection conn) throws IOException {

		// 判断是否启动
		if (!isStarted()) {
			String msg = "协议没有启动，发送数据失败";
			throw new IOException(msg);
		}

		// 打包处理为HTTP请求对象
		Object[] objs = new Object[1];
		// The request body is the byte array stored under "originalData"; it goes in a one-element
		// array because writeRequest takes Object[].
		final byte msgOriginal[] = conn.get("originalData");
		objs[0] = msgOriginal;
		Object result;
		try {
			// A connect or read timeout reaches the caller as SocketTimeoutException, and other
			// IOExceptions propagate as well.
			result = HTTPDataHandler.writeRequest(httpClient, objs, config, conn);
		} catch (SocketTimeoutException e) {
			result = e;
			//向客户端返回处理超时
			throw e;
		}

		// 调试信息
		if (log.isDebugEnabled()) {
			// MessageDumper runs only when debug logging is on, so the dump costs nothing
			// otherwise.
			log.debug("HTTPClient has received response message:\n"
					+ MessageDumper.dump(result));
		}

		return result;
	}
}
