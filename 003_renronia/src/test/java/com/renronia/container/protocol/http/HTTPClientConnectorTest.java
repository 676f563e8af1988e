/*
 * Sends through the default HTTP connector loaded from conf/protocol.xml to a JDK HttpServer that
 * echoes the method with the query or body, and checks how the connector's request and response
 * settings shape each call. The second test goes through HttpClientUtil, which maps error statuses
 * to errorCode values in its JSON answer and leaves a connector registered under the target URI;
 * with an empty protocol file no connector is registered. Both tests reload conf/protocol.xml, and
 * the connector config is changed in place, so later users of the registry see the last URI and
 * action set here.
 */
package com.renronia.container.protocol.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.ClientConnector;
import com.renronia.container.protocol.config.ConnectorRegistry;
import com.renronia.container.protocol.config.ProtocolConfigManager;
import com.renronia.container.protocol.http.client.HTTPClientConnector;
import com.renronia.container.sclite.ContextPatrol;
import com.renronia.sdk.utils.HttpClientUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The default HTTP connector from conf/protocol.xml sends to a local endpoint. */
public class HTTPClientConnectorTest {

	private static HttpServer server;

	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		// answers "<method> <query or body>"; /status/<code> answers with that code
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The path decides the status: /status/404 answers 404 and anything else 200, because
		// substring(8) skips the eight characters of /status/.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String in = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getQuery()
					: new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] out = (exchange.getRequestMethod() + " " + in).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		// The port is chosen by the system, so each test writes it into the connector's URI
		// instead of using the conf address.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void sendsByConfiguredAction() throws Exception {
		ProtocolConfigManager.getInstance().load("conf/protocol.xml");
		ClientConnector connector = ConnectorRegistry.getByProtocolId(null);
		assertTrue(connector instanceof HTTPClientConnector && connector.isStarted());
		HTTPProtocolConfig config = (HTTPProtocolConfig) connector.getConfig();
		config.getReqConfig().setUri(base + "/echo");
		RequestContext ctx = ContextPatrol.defaultPool().acquire();

		ctx.setAttribute("originalData", "报文".getBytes(StandardCharsets.UTF_8));
		// With no HTTP_METHOD set the body is POSTed, and at the conf response action the answer
		// comes back as a String.
		assertEquals("POST 报文", connector.send(ctx));
		ctx.setAttribute("HTTP_METHOD", "get");
		ctx.setAttribute("originalData", "a=1&b=2");
		// HTTP_METHOD get sends originalData as the query string, here a=1&b=2, and response
		// action 1 makes the answer come back as raw bytes.
		config.getRespConfig().setAction(1);
		assertArrayEquals("GET a=1&b=2".getBytes(StandardCharsets.UTF_8), (byte[]) connector.send(ctx));

		config.getReqConfig().setUri(base + "/status/404");
		try {
			// A 404 reaches the caller as an IOException whose message names the status.
			connector.send(ctx);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}
		// an answer without a body
		config.getReqConfig().setUri(base + "/status/204");
		// A 204 has no body, and the connector still returns an empty array rather than null.
		assertArrayEquals(new byte[0], (byte[]) connector.send(ctx));
	}

	@Test
	public void errorStatusBecomesErrorCode() throws Exception {
		ProtocolConfigManager.getInstance().load("conf/protocol.xml");
		// Status 500 maps to OPEN-E-20002 and 404 to OPEN-E-20004, and the first call leaves a
		// started connector registered under its full URI.
		String answer = new HttpClientUtil().post(base + "/status/500", Collections.<String, Object>singletonMap("ApplicationID", "APP0001"));
		assertEquals("OPEN-E-20002", JSON.parseObject(answer).getString("errorCode"));
		assertTrue(ConnectorRegistry.getByUri(base + "/status/500").isStarted());
		answer = new HttpClientUtil().post(base + "/status/404", Collections.<String, Object>singletonMap("ApplicationID", "APP0001"));
		assertEquals("OPEN-E-20004", JSON.parseObject(answer).getString("errorCode"));

		// without the template connector the call fails and no connector is kept for its address
		File empty = File.createTempFile("protocol", ".xml");
		empty.deleteOnExit();
		Files.write(empty.toPath(), "<protocols/>".getBytes(StandardCharsets.UTF_8));
		// An empty protocols root removes the template, so the call fails with the same code as a
		// 404 and nothing is registered for the URI.
		ProtocolConfigManager.getInstance().load(empty.getPath());
		answer = new HttpClientUtil().post(base + "/echo", Collections.<String, Object>singletonMap("ApplicationID", "APP0001"));
		assertEquals("OPEN-E-20004", JSON.parseObject(answer).getString("errorCode"));
		assertNull(ConnectorRegistry.getByUri(base + "/echo"));
		// Restores the conf connectors, since the manager is a shared instance used by later
		// tests.
		ProtocolConfigManager.getInstance().load("conf/protocol.xml");
	}
}
