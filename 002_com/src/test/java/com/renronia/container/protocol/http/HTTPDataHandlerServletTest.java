/*
 * Runs an embedded Jetty server on a free port with one servlet that passes each request through
 * HTTPDataHandler. The servlet wraps the request in BufferServletRequest, reads it with a config
 * whose request and response sections are one shared section set to action 2, and writes back
 * "read:" plus what it read. call opens a connection with an optional query and body, optionally
 * in chunked mode, and demands status 200. The test covers a query-only GET, a body sent with a
 * fixed length and the same body sent in chunks, with multibyte UTF-8 text.
 */
package com.renronia.container.protocol.http;

import static org.junit.Assert.assertEquals;

import com.renronia.container.protocol.http.server.BufferServletRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** HTTPDataHandler reads requests and writes answers inside a real servlet. */
public class HTTPDataHandlerServletTest {

	private static Server server;

	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 picks a free port; the real one is read from getURI only after start.
		server = new Server(0);
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				HTTPProtocolConfig cfg = new HTTPProtocolConfig();
				// One section object serves as both the request and the response config, so both
				// sides use action 2.
				HTTPBaseConfig section = new HTTPBaseConfig();
				section.setAction(2);
				cfg.setReqConfig(section);
				cfg.setRespConfig(section);
				Object in = HTTPDataHandler.readRequest(new BufferServletRequest(req), cfg);
				HTTPDataHandler.writeResponse(resp, "read:" + in, cfg);
			}
		}), "/*");
		server.setHandler(handler);
		server.start();
		base = "http://127.0.0.1:" + server.getURI().getPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static String call(String query, byte[] body, boolean chunked) throws IOException {
		// With no query the URL has no "?", so the request is a bare path.
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "/svc" + (query == null ? "" : "?" + query)).openConnection();
		conn.setReadTimeout(5000);
		if (body != null) {
			conn.setDoOutput(true);
			if (chunked)
				conn.setChunkedStreamingMode(4);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		// A handler failure surfaces as a status other than 200 before any body is read.
		assertEquals(200, conn.getResponseCode());
		return new String(conn.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void readsRequestsAndWritesAnswers() throws Exception {
		// No body means a GET, whose query is what the handler reads back.
		assertEquals("read:a=1&b=x", call("a=1&b=x", null, false));
		byte[] body = "报文 body by length".getBytes("UTF-8");
		// The Chinese characters take three UTF-8 bytes each, so the body length in bytes differs
		// from its length in characters.
		assertEquals("read:报文 body by length", call(null, body, false));
		assertEquals("read:报文 body by length", call(null, body, true));
	}
}
