/*
 * A RedirectStrategy that never follows redirects: isRedirected always answers false, so the
 * client treats every 3xx response as final.
 */
package com.renronia.container.protocol.http.client;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

final class HTTPClientConnectorClosure implements RedirectStrategy {
	private HTTPClientConnector connector;
	
	HTTPClientConnectorClosure(HTTPClientConnector connector) {
		
	}

	public final boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context)
			throws ProtocolException {
		// Returning false here means getRedirect is not consulted for redirect handling.
		return false;
	}

	public final HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context)
			throws ProtocolException {
		return null;
	}
}
