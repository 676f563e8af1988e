/*
 * Tests the default HTTP connector from conf/protocol.xml against a local JDK HttpServer. The
 * server echoes each request as the method, a colon and the body (or the raw query for GET), and
 * answers 500 on /fail. The connector is driven only through a CachedConnection whose httpurl,
 * originalData and HTTP_METHOD entries change between sends.
 */
package com.renronia.container.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renronia.container.core.sclite.CachedConnection;
import com.renronia.container.protocol.ProtocolConnector;
import com.renronia.container.protocol.config.ProtocolConfigManager;
import com.renronia.container.sclite.ScliteFactory;
import com.renronia.sdk.common.SdkConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPClientConnectorTest {

	private HttpServer server;

	private String base;

	/** echo: "<method>:<body or query>"; /fail: 500 */
	@Before
	public void startServer() throws IOException {
		// Port 0 lets the OS pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String input = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
				: new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		byte[] out = (exchange.getRequestMethod() + ":" + input).getBytes(StandardCharsets.UTF_8);
		// The declared length is the byte count of the UTF-8 reply, not the character count.
		exchange.sendResponseHeaders("/fail".equals(path) ? 500 : 200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	@Test
	public void defaultProtocolFromConfPostsGetsAndRaisesHttpErrors() throws Exception {
		SdkConfig.protocolPath = "conf/protocol.xml";
		ProtocolConfigManager.getInstance().load();
		ProtocolConnector connector = ProtocolConfigManager.getProtocol("default");
		assertTrue(connector.isStarted());

		CachedConnection ctx = ScliteFactory.getProvider().getConnection();
		ctx.put("httpurl", base + "/echo");
		ctx.put("originalData", "hello".getBytes());
		// With no HTTP_METHOD entry the connector is expected to POST originalData as the body, so
		// the echo reads POST:hello.
		assertEquals("POST:hello", connector.send(ctx));

		ctx.put("HTTP_METHOD", "GET");
		// With GET the same entry becomes the query string, and the server echoes it unchanged.
		ctx.put("originalData", "a=1&b=2");
		assertEquals("GET:a=1&b=2", connector.send(ctx));

		// Putting null returns the method to the POST default. The /fail path makes the server
		// answer 500, which must come out as an IOException whose message names the status.
		ctx.put("HTTP_METHOD", null);
		ctx.put("httpurl", base + "/fail");
		try {
			connector.send(ctx);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("500"));
		}
	}
}
