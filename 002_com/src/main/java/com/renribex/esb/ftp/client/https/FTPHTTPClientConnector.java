/*
 * Sends request bytes to an HTTP or HTTPS server through an Apache HttpClient built from an
 * HTTPProtocolConfig, and returns whatever HTTPDataHandler.writeRequest produces. The config must
 * be present, from the copying constructor or setConfig, before start runs. start builds the
 * connection pool, scheme registry and client from that config and sets the started flag. send
 * checks the flag and posts the context's "originalData" bytes, and stop shuts the pool down and
 * clears the flag. The flag, the client and the uri string are state shared by these calls, and
 * receive always returns null.
 */
package com.renribex.esb.ftp.client.https;

import com.renronia.container.core.sclite.IBaseContext;
import com.renronia.container.protocol.IConnector;
import com.renronia.container.protocol.config.ProtocolConfig;
import com.renronia.container.protocol.http.HTTPDataHandler;
import com.renronia.container.protocol.http.HTTPProtocolConfig;
import com.renronia.container.protocol.http.client.HTTPClientConnector;
import com.renronia.container.protocol.http.client.HttpSchemeSimpleFactory;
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

/**
 * 
 * @description HTTP Client接口,支持对到HTTP Server访问,接收和结束HTTP响应请求消息,可配置支持HTTPS，支持URI.
 *              配置项 {@link HTTPProtocolConfig}
 *              
 */
public class FTPHTTPClientConnector implements IConnector {

    private static final Log log = LogFactory
            .getLog(HTTPClientConnector.class);

    /**
     * 配置参数
     * */
    private HTTPProtocolConfig config;

    /**
     * Http 客戶端
     * */
    private HttpClient httpClient;

    /** 
     * HTTP URI*/
    private String uri = "";

    /**
     * 空闲连接监控线程
     * */
    private IdleMonitorThread monitorThread = null;

    /**
     * connector 是否启动
     * */
    private boolean isStarted = false;
    
    private int messLen = 4; //报文长度byte数组的长度
    
    
    public FTPHTTPClientConnector() {
    }
    
    /**
     * Reuses the other connector's config; the cast throws ClassCastException unless it is an
     * HTTPProtocolConfig.
     */
    public FTPHTTPClientConnector(IConnector clientConnector) {
   	 this.config = (HTTPProtocolConfig) clientConnector.getConfig();
   }

    /**
     * 启动 HttpClient 连接
     * */
    @Override
    public void start() {
        // A repeated start returns here, so the existing client and its pool are kept instead of
        // being replaced by a second one.
        if (isStarted()) // 如果已经启动则不用再次启动
            return;
        // This one params object carries both the socket settings and the pool limits, and it is
        // handed to both the connection manager and the client.
        BasicHttpParams params = new BasicHttpParams();
        // 必要参数连接超时时间，和读超时时间
        HttpConnectionParams.setConnectionTimeout(params, config
                .getAdvancedParams().getConnectionTimeout()); // 连接超时时间

        // The read timeout becomes the socket timeout; a read that waits longer throws
        // SocketTimeoutException, which send passes on to its caller.
        HttpConnectionParams.setSoTimeout(params, config.getAdvancedParams()
                .getReadTimeout());

        HttpConnectionParams.setTcpNoDelay(params, config.getAdvancedParams()
                .isTcpNoDelay());
        HttpConnectionParams.setLinger(params, config.getAdvancedParams()
                .getSoLinger());
        // Keep-alive is always off, whatever the config says.
        HttpConnectionParams.setSoKeepalive(params,false);

        // Default connection and route limits.
        ConnManagerParams.setMaxTotalConnections(params, config
                .getAdvancedParams().getMaxConnCount());
        // With a max count of 20 and a per-host count of 5, at most 5 pooled connections go to any
        // one route even though 20 are allowed overall.
        ConnManagerParams.setMaxConnectionsPerRoute(params,
                new ConnPerRouteBean(config.getAdvancedParams()
                        .getConnPerHostCount()));

        SchemeRegistry sr = new SchemeRegistry();
        URI curUri = URI.create(config.getCommonConfig().getUri());

        // add supported schemes
        String curScheme = curUri.getScheme();
        try {
            // If creating the scheme throws, the error is only logged; start continues with an
            // empty registry and still marks the connector started.
            sr.register(HttpSchemeSimpleFactory.getInstance().createScheme(
                    curScheme, config.getSecurity()));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // The thread-safe manager pools connections, so the single httpClient can serve concurrent
        // send calls.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, sr);

        httpClient = new DefaultHttpClient(cm, params);

        String redirect = null;
        boolean _noredirect = (redirect != null)
                && redirect.trim().equalsIgnoreCase("false");
        if (_noredirect) {
            ((DefaultHttpClient) httpClient)
                    .setRedirectStrategy(new RedirectStrategy() {
                        // 设置取消重定向
                        public boolean isRedirected(HttpRequest request,
                                HttpResponse response, HttpContext context)
                                throws ProtocolException {
                            return false;
                        }

                        public HttpUriRequest getRedirect(HttpRequest request,
                                HttpResponse response, HttpContext context)
                                throws ProtocolException {
                            return null;
                        }
                    });
        }
        // uri is only used in the start and stop debug messages.
        uri = config.getCommonConfig().getUri();

        if (log.isDebugEnabled()) {
            log.debug("Start HTTP client connector, uri=" + uri
                    );
        }
        isStarted = true;
    }

    /**
     * 
     * 关闭HttpClient 连接
     */
    @Override
    public void stop() {
        // Stopping a connector that is not started does nothing.
        if (!isStarted())// 如果已经关闭，则不需要再次操作了
            return;
        if (httpClient != null) {
            // Shutdown closes every pooled connection; because isStarted is then false, the next
            // start builds a fresh client rather than reusing this one.
            httpClient.getConnectionManager()
                    .shutdown();
        }
        if (monitorThread != null) {
            monitorThread.abort();
        }
        if (log.isDebugEnabled()) {
            log.debug("Stop HTTP cleint connector, uri=" + uri);
        }
        isStarted = false;
    }

    /**
     * @return true 启动 false 关闭
     * */
    @Override
    public boolean isStarted() {
        return isStarted;
    }

    /**
     * 接收 Server 端返回的数据，未实现，始终返回 null
     * */
    @Override
    public Object receive(IBaseContext context) throws IOException {
        return null;
    }

    /**
     * 发送HTTP数据到Server 端
     * */
    @Override
    public Object send(IBaseContext context) throws IOException {
        // send refuses to run before start and throws an IOException with a fixed message.
        if (!isStarted()) {
            String msg = "\u534f\u8bae\u6ca1\u6709\u542f\u52a8\uff0c\u53d1\u9001\u6570\u636e\u5931\u8d25";
            throw new IOException(msg);
        }
        // The payload is read from the context under "originalData"; the cast needs a byte[] or
        // null.
        byte[] data = (byte[]) context.getLocalizedValue("originalData"); // 获取报文数据
        // writeRequest takes an Object array, so the bytes go in as its single element.
        Object objs[] = new Object[1];
        objs[0] = data;
        Object result = null;

        try {
            result = HTTPDataHandler.writeRequest(httpClient, objs, config,
                    context);
        } catch (SocketTimeoutException se) {
            throw se;
        }

        if (log.isDebugEnabled()) {
            // The formatted response text is only built when debug logging is on.
            log.debug("HTTPClient has received response message:\n"
                    + LogHelper.format2String(result));
        }
        return result;
    }

    /**
     * 监控线程类
     * 
     */
    private class IdleMonitorThread extends Thread {
        private ClientConnectionManager ccm = null;

        /** Signal to abort thread work. */
        private boolean stopped = false;

        /** The interval of clearing. */
        private int clearInterval = 10000;

        /** The idle timeout. */
        private int idleTime = 5;

        IdleMonitorThread(ClientConnectionManager ccm, int clearInterval,
                int idleTime) {
            this.ccm = ccm;
            this.clearInterval = clearInterval;
            this.idleTime = idleTime;
        }

        IdleMonitorThread(ClientConnectionManager ccm) {
            this(ccm, 10000, 5);
        }

        /** Wake up every clearInterval milliseconds */
        public void run() {
            // Each pass closes expired connections and those idle longer than idleTime seconds,
            // then waits clearInterval ms. With the defaults of 10000 ms and 5 s, a connection can
            // sit idle for up to about 15 s before it is closed. The lock on httpClient is shared
            // with any other code that synchronizes on the same client.
            while (!stopped) {
                synchronized (httpClient) {
                    ccm.closeExpiredConnections();
                    ccm.closeIdleConnections(idleTime, TimeUnit.SECONDS);
                }
                try {
                    synchronized (this) {
                        wait(clearInterval);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the thread by throwing an unchecked exception out of run.
                    throw new RuntimeException(
                            "HTTP idle monitor thread is interrupted unexpectly",
                            e);
                }
            }
        }

        /** Tell the thread to stop. */
        void abort() {
            // Only the flag is set, so the loop ends once the current wait runs out, up to
            // clearInterval ms later.
            stopped = true;
        }
    }

    // ////////////////////// Get/Set 方法 ////////////////////////
    /**
     * 设置连接器配置参数
     * 
     * @param config
     *            配置参数 HTTPProtocolConfig
     */
    @Override
    public void setConfig(ProtocolConfig config) {
        // The cast requires an HTTPProtocolConfig; start reads it, so it must be set before start
        // is called.
        this.config = (HTTPProtocolConfig) config;
    }

    /**
     * 获取连接器配置参数
     * 
     * @return 配置参数 HTTPProtocolConfig
     */
    @Override
    public ProtocolConfig getConfig() {
        return this.config;
    }

    /**
     * 获取协议监听模式
     * 
     * @return 0
     */
    @Override
    public int getProtocolMode() {
        return 0;
    }

    @Override
    public void setStarted(boolean isStarted) {
        // This changes only the flag; setting it to true without start leaves httpClient unbuilt,
        // and a later start will then return early.
        this.isStarted = isStarted;
    }
}
