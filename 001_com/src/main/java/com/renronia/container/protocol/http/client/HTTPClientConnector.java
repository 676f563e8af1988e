/*
 * Client-side HTTP connector. setConfig supplies the HTTP config, start builds a pooled,
 * thread-safe HttpClient from it, send posts the context's originalData through HTTPDataHandler
 * and returns the parsed reply, and stop shuts the pool down. The started flag guards both
 * directions: repeated starts and stops do nothing, and send refuses to run before start.
 */
package com.renronia.container.protocol.http.client;

import com.renronia.container.core.sclite.CachedConnection;
import com.renronia.container.protocol.ProtocolConnector;
import com.renronia.container.protocol.config.ProtocolConfig;
import com.renronia.container.protocol.http.HTTPDataHandler;
import com.renronia.container.protocol.http.HTTPProtocolConfig;

import java.io.IOException;
import java.net.URI;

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
 * HTTP客户端协议连接器：发送请求并按响应配置返回应答
 */
public class HTTPClientConnector implements ProtocolConnector {

	private static final Log log = LogFactory.getLog(HTTPClientConnector.class);

	/**
	 * Must be set through setConfig before start, because start reads its advanced parameters and
	 * addresses.
	 */
	private HTTPProtocolConfig config;

	private HttpClient httpClient;

	private boolean isStarted = false;

	/**
	 * 启动：按高级参数创建连接池，注册目标地址（请求地址，未设置时取公共地址）的scheme
	 */
	@Override
	public void start() {
		// A repeated start keeps the existing client and pool.
		if (isStarted()) {
			return;
		}
		// Timeouts, TCP_NODELAY, linger and the pool limits (total and per route) all come from
		// the advanced parameters.
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, config.getAdvancedParams().getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(params, config.getAdvancedParams().getReadTimeout());
		HttpConnectionParams.setTcpNoDelay(params, config.getAdvancedParams().isTcpNoDelay());
		HttpConnectionParams.setLinger(params, config.getAdvancedParams().getSoLinger());
		ConnManagerParams.setMaxTotalConnections(params, config.getAdvancedParams().getMaxConnCount());
		ConnManagerParams.setMaxConnectionsPerRoute(params,
				new ConnPerRouteBean(config.getAdvancedParams().getConnPerHostCount()));

		SchemeRegistry sr = new SchemeRegistry();
		// The request address wins whenever it is not null; an empty string still counts as set
		// here, whereas HTTPDataHandler treats it as missing.
		String uri = config.getReqConfig().getUri() != null
				? config.getReqConfig().getUri() : config.getCommonConfig().getUri();
		try {
			sr.register(HttpSchemeSimpleFactory.getInstance().createScheme(URI.create(uri).getScheme(),
					config.getSecurity()));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, sr);
		httpClient = new DefaultHttpClient(cm, params);
		isStarted = true;
	}

	@Override
	public void stop() {
		if (!isStarted()) {
			return;
		}
		// Shutting down the manager closes the pooled connections; a later start builds a new
		// client and pool.
		httpClient.getConnectionManager().shutdown();
		isStarted = false;
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public void setStarted(boolean started) {
		isStarted = started;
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

	/**
	 * HTTP客户端模式下不接收
	 */
	@Override
	public Object receive(CachedConnection connection) throws IOException {
		return null;
	}

	/**
	 * 发送上下文中的originalData，返回读到的应答（respConfig.action：1 byte[]，2 String）
	 */
	@Override
	public Object send(CachedConnection connection) throws IOException {
		if (!isStarted()) {
			throw new IOException("协议没有启动，发送数据失败");
		}
		// Only originalData is sent as the message, but the whole context goes along so the
		// writers can read its URL override and HTTP method.
		Object[] objs = { connection.get("originalData") };
		return HTTPDataHandler.writeAndRead(httpClient, objs, config, connection);
	}
}
