/*
 * Drives the default connector of conf/protocol.xml against a JDK HttpServer on a free loopback
 * port that echoes each request's method and data. send fills a pooled context with the original
 * data, the target URL and an HTTP method, calls the connector and always closes the context. The
 * test first checks a byte array round trip under the configured response action. It then sets
 * action 2 on the shared response config and checks string answers for POST and GET and that a 404
 * answer raises an IOException. Action 1 is put back in finally because the config object belongs
 * to the connector that later tests reuse.
 */
package com.renronia.container.protocol.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renronia.container.core.sclite.ISystemicContext;
import com.renronia.container.protocol.IConnector;
import com.renronia.container.protocol.config.ProtocolManage;
import com.renronia.container.sclite.ContextConstants;
import com.renronia.container.sclite.ScliteFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The default HTTP protocol of conf/protocol.xml sends ctx originalData to a local server. */
public class HTTPClientConnectorTest {

	/**
	 * Shared by every test in the class; created once before them and stopped once after them.
	 */
	private static HttpServer server;

	private static String base;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system pick a free port; backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// answers "<method>:<query or body>"; /status/<code> answers with that code
		server.createContext("/", (HttpExchange ex) -> {
			String path = ex.getRequestURI().getPath();
			// For "/status/404" the substring from index 8 is "404", so the answer carries status
			// 404; any other path answers 200.
			int code = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
			// A GET carries its data in the query, so the raw query is echoed; other methods echo
			// the body read as UTF-8.
			String in = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery()
					: new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			byte[] out = (ex.getRequestMethod() + ":" + in).getBytes("UTF-8");
			// The length is sent up front, so the body written next must match it exactly.
			ex.sendResponseHeaders(code, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static Object send(IConnector connector, String path, String method, Object data) throws IOException {
		ISystemicContext ctx = (ISystemicContext) ScliteFactory.getContextPool().create();
		try {
			ctx.setLocalizedValue(ContextConstants.ORIGINALDATA, data);
			ctx.setLocalizedValue(ContextConstants.HTTPURL, base + path);
			// A null method leaves the choice to the connector, and the echoes show that choice is
			// POST.
			ctx.setDelocalizedValue("HTTP_METHOD", method);
			return connector.send(ctx);
		} finally {
			ctx.close();
		}
	}

	@Test
	public void sendsThroughDefaultProtocol() throws Exception {
		ProtocolManage.getInstance().init("conf/protocol.xml");
		// The null id is the lookup this test relies on to reach the default protocol.
		IConnector connector = ProtocolManage.getConnector(null);
		assertTrue(connector.isStarted());
		HTTPBaseConfig resp = ((HTTPProtocolConfig) connector.getConfig()).getRespConfig();

		// Under the configured action a byte array sent comes back as a byte array, here the UTF-8
		// of "POST:body-é".
		assertArrayEquals("POST:body-é".getBytes("UTF-8"), (byte[]) send(connector, "/echo", null, "body-é".getBytes("UTF-8")));
		// Action 2 makes the same connector hand back strings, as the next assertions expect.
		resp.setAction(2);
		try {
			assertEquals("POST:body-é", send(connector, "/echo", null, "body-é"));
			assertEquals("GET:a=1&b=2", send(connector, "/echo", "GET", "a=1&b=2"));
			try {
				send(connector, "/status/404", null, "x");
				fail("no error for 404");
			} catch (IOException e) {
				// The error message must carry the status code the server answered with.
				assertTrue(e.getMessage(), e.getMessage().contains("404"));
			}
		} finally {
			resp.setAction(1);
		}
	}
}
