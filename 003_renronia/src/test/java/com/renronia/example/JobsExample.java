/*
 * Starts GatewayStub on 18080, two EsbPeerStub peers on 18100 and 18101 and a local HTTP echo
 * server. It then runs jobs J1 to J11 in order after sdk.init: the SDK token, a signed /api/txn
 * call, and the connectors registered as "default", "esbShort" and "esbLong". Each result is
 * printed. ServiceRegistry is loaded before the long peer sends its request frame. The finally
 * block stops every server whatever a job throws.
 */
package com.renronia.example;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import com.renronia.common.ServiceRegistry;
import com.renronia.container.ProtocolContainer;
import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.ClientConnector;
import com.renronia.container.protocol.config.ConnectorRegistry;
import com.renronia.container.protocol.http.HTTPProtocolConfig;
import com.renronia.container.sclite.ContextPatrol;
import com.renronia.sdk.RenroNiaSDK;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.sdk.utils.HttpClientUtil;
import com.renronia.sdk.utils.JsonUtil;
import com.renronia.sdk.utils.RequestUtils;
import com.renronia.stubs.esbpeer.EsbPeerStub;
import com.renronia.stubs.esbpeer.EsbPeerStub.Framing;
import com.renronia.stubs.gateway.GatewayStub;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs 003's jobs from their starts against the stand-ins of stubs/ on the conf ports. Paths in conf/ are relative to
 * the 003_renronia directory, so run it there: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.renronia.example.JobsExample
 */
public class JobsExample {

	/** A request bean as callers pass it (read by its getters). */
	public static class Txn {
		private String TxnCode = "BIWS506";
		private String CnsmrSeqNo = "P66666";

		public String getTxnCode() {
			return TxnCode;
		}

		public String getCnsmrSeqNo() {
			return CnsmrSeqNo;
		}
	}

	/**
	 * The connector reply is cast to a byte array and decoded as UTF-8; a reply of any other type
	 * fails with ClassCastException.
	 */
	private static String text(Object bytes) {
		return new String((byte[]) bytes, StandardCharsets.UTF_8);
	}

	private static RequestContext context(String data) {
		// Takes a context from the default pool and stores the payload under "originalData" as
		// UTF-8 bytes, so a non-ASCII payload such as the J6 text goes out as multi-byte UTF-8.
		RequestContext ctx = ContextPatrol.defaultPool().acquire();
		ctx.setAttribute("originalData", data.getBytes(StandardCharsets.UTF_8));
		return ctx;
	}

	public static void main(String[] args) throws Exception {
		GatewayStub gateway = GatewayStub.start(18080, false, "APP0001");
		EsbPeerStub shortPeer = EsbPeerStub.startShort(18100, Framing.digits(8));
		EsbPeerStub longPeer = EsbPeerStub.startLong(18101, Framing.binary4());
		// answers "<method> <body>"
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// This one context handles every path, so the /echo URI set in J6 reaches it; the reply
		// length is given up front in sendResponseHeaders.
		server.createContext("/", exchange -> {
			byte[] out = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		try {
			RenroNiaSDK sdk = RenroNiaSDK.getInstance();
			sdk.init("conf/config.properties");
			System.out.println("J1  SDK started: appId=" + SdkConfig.appId + " version=" + SdkConfig.version);
			System.out.println("J1  token=" + sdk.getAppAccessToken() + " (gateway issued " + gateway.issuedToken("APP0001") + ")");

			// Builds the request from the Txn getters with the SDK's appId and the token just
			// obtained; parseResponse then checks the gateway's answer before its fields are
			// printed.
			Map<String, Object> params = RequestUtils.buildParamsWithAppIds(new Txn(), SdkConfig.appId, sdk.getAppAccessToken());
			Map<String, Object> answer = RequestUtils.parseResponse(JsonUtil.toMap(new HttpClientUtil().post("/api/txn", params)));
			System.out.println("J2  /api/txn verified answer: TxnReturnCode=" + answer.get("TxnReturnCode") + " TxnReturnMsg="
					+ answer.get("TxnReturnMsg") + " TxnCode=" + answer.get("TxnCode") + " SdkVersionNo=" + answer.get("SdkVersionNo"));

			ClientConnector http = ConnectorRegistry.getByProtocolId("default");
			// The server was bound to port 0, so its real port is read back here, and the default
			// connector's request URI is pointed at it in place of the configured one.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
			((HTTPProtocolConfig) http.getConfig()).getReqConfig().setUri(url);
			System.out.println("J6  default connector send to " + url + " -> " + http.send(context("报文")));

			Object reply = ConnectorRegistry.getByProtocolId("esbShort").send(context("<Service>ping</Service>"));
			System.out.println("J8  esbShort send -> peer answer " + text(reply));

			ClientConnector esbLong = ConnectorRegistry.getByProtocolId("esbLong");
			// Waits until the long peer counts two connections, at most 300 rounds of 10 ms, about
			// 3 seconds; if the count never gets there the job goes on and prints whatever count
			// was reached.
			for (int i = 0; i < 300 && longPeer.connectionCount() != 2; i++) {
				Thread.sleep(10);
			}
			System.out.println("J9  esbLong connections at the peer: " + longPeer.connectionCount());
			esbLong.send(context("frame-1"));
			System.out.println("J9  peer received frame: " + text(longPeer.received(3000)));

			// Loads the service configuration from the working directory before the peer's frame
			// arrives, so the SvcCd S001 in it can be looked up.
			ServiceRegistry.getInstance().load(".");
			// a request frame: a type byte (dropped by the decoder), then the message whose SvcCd names the service
			byte[] request = "T<Service><SysHead><SvcCd>S001</SvcCd></SysHead><Body>hello</Body></Service>".getBytes(StandardCharsets.UTF_8);
			longPeer.send(request);
			// Prints the request from index 1 on, leaving out the type byte T, so the output shows
			// the message the decoder hands on.
			System.out.println("J10 peer sent " + text(Arrays.copyOfRange(request, 1, request.length)));
			System.out.println("J10 peer got  " + text(longPeer.received(3000)));

			// Called only for its effect; the returned container is not kept.
			ProtocolContainer.getDefaultInstance();
			for (String id : new String[] { "default", "esbShort", "esbLong" }) {
				ClientConnector connector = ConnectorRegistry.getByProtocolId(id);
				System.out.println("J11 container connector " + id + ": " + connector.getClass().getSimpleName() + " started=" + connector.isStarted());
			}
			esbLong.stop();
		} finally {
			server.stop(0);
			longPeer.stop();
			shortPeer.stop();
			gateway.stop();
		}
		// System.exit ends the JVM even if threads started by the SDK or the connectors are still
		// running; it is reached only when the jobs finish without an exception.
		System.exit(0);
	}
}
