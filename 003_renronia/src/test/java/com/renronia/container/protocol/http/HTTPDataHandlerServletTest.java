/*
 * Runs HTTPDataHandler.readRequest and writeResponse inside a servlet on an embedded Jetty server
 * at a free port. Over HttpURLConnection it checks that a GET query and a POST body, sent with a
 * length or in chunks, are read whole and echoed after "read:".
 */
package com.renronia.container.protocol.http;

import static org.junit.Assert.assertEquals;

import com.renronia.container.protocol.http.server.BufferServletRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** HTTPDataHandler reads a request and writes the answer inside a Jetty servlet. */
public class HTTPDataHandlerServletTest {

	private static Server server;

	private static String url;

	private static final byte[] BODY = "报文 body".getBytes(StandardCharsets.UTF_8);

	@BeforeClass
	public static void startServer() throws Exception {
		final HTTPProtocolConfig config = new HTTPProtocolConfig();
		HTTPBaseConfig req = new HTTPBaseConfig();
		req.setAction(2);
		config.setReqConfig(req);
		config.setRespConfig(new HTTPBaseConfig());
		server = new Server(0);
		// Stopping waits at most 1000 ms for open requests.
		server.setStopTimeout(1000);
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				Object in = HTTPDataHandler.readRequest(new BufferServletRequest(request), config);
				HTTPDataHandler.writeResponse(response, "read:" + in, config);
			}
		}), "/*");
		server.setHandler(handler);
		server.start();
		url = "http://127.0.0.1:" + server.getURI().getPort() + "/svc";
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static String call(String url, byte[] body, boolean chunked) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setReadTimeout(3000);
		if (body != null) {
			conn.setDoOutput(true);
			if (chunked) {
				// Chunks of 5 bytes split the 11-byte UTF-8 body (two 3-byte characters, a space
				// and four letters) inside a character, so the handler must join the chunks before
				// decoding.
				conn.setChunkedStreamingMode(5);
			}
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		// Any status other than 200 fails here, before the body is read.
		assertEquals(200, conn.getResponseCode());
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void readsQueryAndBodyByLength() throws Exception {
		// The query reaches the handler still percent-encoded, and it is echoed that way, not
		// decoded to text.
		assertEquals("read:a=1&b=%E6%8A%A5", call(url + "?a=1&b=%E6%8A%A5", null, false));
		assertEquals("read:报文 body", call(url, BODY, false));
	}

	@Test
	public void readsChunkedBody() throws Exception {
		assertEquals("read:报文 body", call(url, BODY, true));
	}
}
