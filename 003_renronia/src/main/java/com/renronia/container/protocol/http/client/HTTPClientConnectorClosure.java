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

	public final boolean isRedirected(HttpRequest arg0, HttpResponse arg1, HttpContext arg2)
			throws ProtocolException {
		return false;
	}

	public final HttpUriRequest getRedirect(HttpRequest arg0, HttpResponse arg1, HttpContext arg2)
			throws ProtocolException {
		return null;
	}
}
