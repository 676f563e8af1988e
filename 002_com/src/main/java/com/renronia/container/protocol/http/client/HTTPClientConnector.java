/*
 * Client-side HTTP connector built on Apache HttpClient: start() turns the config's advanced
 * settings into connection and pool parameters, registers one scheme taken from the configured URI
 * through HttpSchemeSimpleFactory, creates a pooled thread-safe client and launches a thread that
 * prunes stale pooled connections. send() needs a started connector and hands the context's
 * "originalData" value, the client and the config to HTTPDataHandler.writeAndRead. stop() shuts
 * the pool down and wakes the pruning thread so it ends. The isStarted flag gates all three, and a
 * config must be set through setConfig or the copying constructor before start.
 */
package com.renronia.container.protocol.http.client;

import com.renronia.container.core.sclite.IBaseContext;
import com.renronia.container.protocol.IConnector;
import com.renronia.container.protocol.config.ProtocolConfig;
import com.renronia.container.protocol.http.HTTPDataHandler;
import com.renronia.container.protocol.http.HTTPProtocolConfig;
import com.renronia.container.util.common.LogHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

public class HTTPClientConnector implements IConnector{

	private static final Log log  = LogFactory.getLog(HTTPClientConnector.class);
		
	/**
	 * Must be non-null before start, which reads its advanced, common and security settings.
	 */
	private HTTPProtocolConfig config;
	
	/***
	 * HTTP客户端
	 */
	private HttpClient httpClient;
	
	/***
	 * 连接uri
	 */
	private String uri = "";          //remote address
	

	private IdleMonitorThread monitorThread = null;
	
	/**
	 * Set true only as the last step of start, so a start that returns early on a scheme error
	 * leaves it false and send keeps failing.
	 */
	private boolean isStarted = false;
	
	public HTTPClientConnector() {
	}
	
	/**
	 * 使用另一个连接器的配置创建
	 * */
	public HTTPClientConnector(IConnector clientConnector) {
		// Takes the other connector's config object, and the cast throws ClassCastException if it
		// is not an HTTPProtocolConfig.
		config = (HTTPProtocolConfig) clientConnector.getConfig();
	}
	
	/***
	 * 定期关闭过期和空闲连接的监控线程
	 */
	private class IdleMonitorThread extends Thread{
		
		private ClientConnectionManager ccm = null;
		
		private volatile boolean stopped = false;
		
		/**
		 * Milliseconds the thread waits between two sweeps of the pool.
		 */
		private int clearInterval = 10 * 1000;   // milliseconds
		
		/**
		 * Seconds a pooled connection may stay unused before a sweep closes it.
		 */
		private int idleTime = 5;  //seconds
		
		IdleMonitorThread(ClientConnectionManager ccm,int clearInterval ,int idleTime ){
			this.ccm = ccm;
            this.clearInterval = clearInterval;
            this.idleTime = idleTime;
		}
		
		IdleMonitorThread(ClientConnectionManager ccm){
			// Default sweep: every 10,000 ms, closing connections idle for 5 s or more.
			this(ccm , 10 * 1000 , 5);
		}
		
		public void run() {
			while (!stopped){
				// Locks on the outer client, which start assigns before creating this thread.
				synchronized(httpClient){
                    ccm.closeExpiredConnections();
                    ccm.closeIdleConnections(idleTime, TimeUnit.SECONDS);
				}
				
				try{
					// wait needs this object's monitor; the timeout makes it a periodic sleep that
					// abort can cut short.
					synchronized(this){
						this.wait(clearInterval);
					}
				}catch (InterruptedException e){
					// An interrupt ends the thread through this unchecked exception instead of
					// continuing to sweep.
					throw new RuntimeException("HTTP idle monitor thread is interrupted unexpectly", e);
				}
			}
		}
		
		void abort(){
			// Set before notifying, so the woken loop sees the flag and exits; volatile makes the
			// write visible to the thread.
			stopped = true;
			synchronized(this){
				this.notifyAll();
			}
		}
	}

	
	/**
	 * 设置配置
	 * */
	public void setConfig(ProtocolConfig config) {
		this.config = (HTTPProtocolConfig)config;
	}
	
	public ProtocolConfig getConfig() {
		return config;
	}
	
	/**
	 * 启动协议
	 * */
	public void start() {

		if (isStarted()) {
			return;
		}
		
		// One parameter set is shared by the connection manager and the client.
		BasicHttpParams params = new BasicHttpParams();
		
		// Connect and read timeouts are in milliseconds; the linger value set below is in seconds.
		HttpConnectionParams.setConnectionTimeout(params , config.getAdvancedParams().getConnectionTimeout());
        HttpConnectionParams.setSoTimeout(params , config.getAdvancedParams().getReadTimeout());
        HttpConnectionParams.setTcpNoDelay(params , config.getAdvancedParams().isTcpNoDelay());
        HttpConnectionParams.setLinger(params , config.getAdvancedParams().getSoLinger());

    	// Pool bounds: a total cap and a per-route cap applied to every host.
    	ConnManagerParams.setMaxTotalConnections(params , config.getAdvancedParams().getMaxConnCount());
    	ConnManagerParams.setMaxConnectionsPerRoute(params , new  ConnPerRouteBean(config.getAdvancedParams().getConnPerHostCount()));

        SchemeRegistry sr = new SchemeRegistry();
        
        // Only this URI's scheme is registered, so the client can reach hosts over that single
        // scheme; a malformed URI throws IllegalArgumentException here.
        URI curUri = URI.create(config.getCommonConfig().getUri());
        String curScheme = curUri.getScheme();
        
        try {
        	HttpSchemeSimpleFactory httpSF = HttpSchemeSimpleFactory.getInstance();
			
			sr.register(httpSF.createScheme(curScheme,config.getSecurity()));
			
		} catch (Exception e) {
			// Any failure building or registering the scheme is logged, and start returns with the
			// connector still not started.
			log.error(e.getMessage(), e);
			return;
		}
		
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, sr);
		
		httpClient = new DefaultHttpClient(cm,params);
		String redirect = null ;
		boolean noRedirect = redirect != null && redirect.trim().equalsIgnoreCase("false");
		// When enabled, the strategy reports no response as a redirect, so 3xx responses reach the
		// caller unchanged.
		if(noRedirect){
			((DefaultHttpClient)httpClient).setRedirectStrategy(new RedirectStrategy(){
				public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context)
						throws ProtocolException {
					return false;
				}
				public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context)
						throws ProtocolException {
					return null;
				}
			});
		}

		// In this class the stored uri is only used in debug messages.
		uri = config.getCommonConfig().getUri();
		
		// Uses the default 10 s sweep and 5 s idle limit.
		monitorThread = new IdleMonitorThread(cm);
        monitorThread.start();

        if (log.isDebugEnabled()){
        	log.debug("Start HTTP client connector, uri=" + uri);
        }
        
        isStarted = true;
	}

	/***
	 * 停止协议
	 */
	public void stop() {
		if(!isStarted()){
        	return;
        }
		if (httpClient != null){
			// Closes all pooled connections; the client is not rebuilt until start runs again.
			httpClient.getConnectionManager().shutdown();
		}
		
		if (monitorThread != null){
		    // Wakes the monitor from its wait so it exits without sitting out the rest of the
		    // interval.
		    monitorThread.abort();
		}
		
		if (log.isDebugEnabled()){
        	log.debug("Stop HTTP cleint connector, uri=" + uri);
        }
		
		isStarted = false;
	}
	
	/**
	 * 状态标识
	 * */
	public boolean isStarted() {
		return isStarted;
	}
	
	/**
	 * Sets the flag without building or releasing anything, and start, stop and send act only on
	 * this flag.
	 */
	public void setStarted(boolean isStarted) {
		this.isStarted = isStarted;
	}

	/**
	 * 
	 * 发送上下文中的原始数据并返回响应
	 * 
	 * @throws IOException
	 * 
	 * */
	public Object send(IBaseContext context) throws IOException {
		if(!isStarted()){
			String msg = "协议没有启动，发送数据失败";
			throw new IOException(msg);
		}
		
		// The context's "originalData" value is the whole payload, wrapped in a one-element array
		// for the handler.
		Object[] objs = { context.getLocalizedValue("originalData")};
		
		Object result = null;
		
		try {
			result = HTTPDataHandler.writeAndRead(httpClient, objs,config, context);
		} catch (SocketTimeoutException se) {
			throw se;
		}
 
		if (log.isDebugEnabled()){
        	log.debug("HTTPClient has received response message:\n" + LogHelper.format2String(result));
        }
		
		return result;
		
	}

	/**
	 * 
	 * 客户端不需要实现本方法，本方法提供给服务端
	 * 
	 * @throws IOException
	 * 
	 * */
	public Object receive(IBaseContext context) throws IOException {
		// Client connectors do not receive, so this always returns null.
		return null;
	}

	@Override
	public int getProtocolMode() {
		return 0;   // 客户端连接器
	}

	

}
