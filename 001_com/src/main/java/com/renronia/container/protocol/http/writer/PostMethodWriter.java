/*
 * Builds and sends an HTTP POST through the inherited client. The URL, saved headers and cookies
 * come from the optional CachedConnection when it is present. The body is the message converted to
 * bytes in the configured encoding, and the config's static headers are appended last. The
 * response is returned unread, so the caller must consume it.
 */
package com.renronia.container.protocol.http.writer;

import com.renronia.container.core.sclite.CachedConnection;
import com.renronia.container.protocol.http.HTTPBaseConfig;
import com.renronia.container.protocol.http.HTTPProtocolConfig;
import com.renronia.container.protocol.http.HTTPTransfer;
import com.renronia.sdk.RenroNiaSDK;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class PostMethodWriter extends RequestWriter {

	private static Logger LOG = Logger.getLogger(PostMethodWriter.class);
	/**
	 * Read only when the context carries saved headers; it stays null when the single-argument
	 * constructor is used.
	 */
	private HTTPProtocolConfig config = null;;

	public PostMethodWriter(HttpClient client) {
		super(client);
	}

	public PostMethodWriter(final HttpClient client, HTTPProtocolConfig conf) {
		super(client);
		this.config = conf;
	}

	@Override
	public HttpResponse write(Object msg, HTTPBaseConfig conf) throws Exception {
		return this.write(msg, conf, null);
	}
	
	@Override
	public HttpResponse write(Object msg, HTTPBaseConfig conf, CachedConnection context) throws Exception {
		
		// a URL kept in the context overrides the configured one
		String httpUrl = context != null ? context.get("httpurl") : null;
		// A blank saved URL falls back to conf.getUri(); for example, "  " trims to length 0.
		String uri = httpUrl != null && httpUrl.trim().length() > 0 ? httpUrl : conf.getUri();
		HttpRequestBase httpRequestBase = new HttpPost(uri);
		// When the SDK reports "M", the Host header is set to the SDK hostname instead of the one
		// taken from the URI.
		if ("M".equals(RenroNiaSDK.getDedicated())) {
			httpRequestBase.setHeader("Host", RenroNiaSDK.getHostname());
		}
		String keepHeader = context != null ? context.get("HTTP_HEADERS") : null;
		if (keepHeader != null) {
			Map<String, String> headerMap = HTTPTransfer.stringToMap(keepHeader);
			
			// When no_client_cache is "true", the conditional-request headers are dropped so the
			// server cannot answer with a not-modified reply.
			String no_client_cache = config.getAdvancedParams().getNo_client_cache();
			if(no_client_cache!=null && "true".equals(no_client_cache)) {
				headerMap.remove("If-Modified-Since");
				headerMap.remove("If-None-Match");
			}
			
			Set<Map.Entry<String, String>> sets = headerMap.entrySet();
			Iterator<Map.Entry<String, String>> iter = sets.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				
				httpRequestBase.addHeader(entry.getKey(),
						entry.getValue());
			}
		}

		HttpContext localContext = new BasicHttpContext();
		String keepCookie = context != null ? context.get("HTTP_COOKIES") : null;
		if (keepCookie != null) {
			Map<String, String> cookieMap = HTTPTransfer
					.stringToMap(keepCookie);
			// Each request gets a new store holding only the saved cookies, and the store is
			// attached to this request's context rather than to the client.
			BasicCookieStore cookieStore = new BasicCookieStore();
			HTTPTransfer.setRequestCookie(cookieStore, cookieMap);
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}
		
		
		BasicHttpEntity be = new BasicHttpEntity();
		// The entity is not chunked, so the length of the byte array is sent as Content-Length.
		be.setChunked(false);
		// A null message still produces a POST, with an entity that has no content or length set.
		if (msg == null) {
			LOG.error("Current message is null, will be write empty message to remote server.");
		} else {
			byte[] data = this.toBytes(msg, conf.getEncoding());
			be.setContentEncoding(conf.getEncoding());
			be.setContentLength(data.length);
			be.setContent(new ByteArrayInputStream(data));
		}
		((HttpPost)httpRequestBase).setEntity(be);
		
		// addHeader appends rather than replaces, so a saved header and a config header with the
		// same name are both sent.
		if (conf.getHeaders() != null && !conf.getHeaders().isEmpty()) {
			
			Iterator<Map.Entry<String, String>> iter = conf.getHeaders().entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				httpRequestBase.addHeader(entry.getKey(), entry.getValue());
			}
		}

		return this.getClient()
				.execute(httpRequestBase, localContext);
	}

}
