/*
 * Redirect strategy that tells Apache HttpClient never to follow server redirects, so redirect
 * responses reach the calling code unchanged.
 */
package com.renribex.esb.ftp.client.https;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * 不理会服务器端返回的重定向信息，由程序自行处理
 *
 */
final class FTPHTTPClientConnectorClosure implements RedirectStrategy {
	private FTPHTTPClientConnector connector;

	FTPHTTPClientConnectorClosure(FTPHTTPClientConnector connector) {
	}

	public final boolean isRedirected(HttpRequest request,
			HttpResponse response, HttpContext context)
			throws ProtocolException {
		// Always false, so HttpClient returns any 3xx response as is and never asks for a redirect
		// target.
		return false;
	}

	public final HttpUriRequest getRedirect(HttpRequest request,
			HttpResponse response, HttpContext context)
			throws ProtocolException {
		// Returns no target, since redirects are never reported.
		return null;
	}
}
