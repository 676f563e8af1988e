/*
 * Stand-in for the bank's open-API gateway that the SDK calls at SdkConfig.publicUrl: a JDK HTTP/HTTPS server on 127.0.0.1.
 * POST .../api/approveDev checks the app id (one of those it was started with) and the client's RsaSign and issues an
 * AppAccessToken (answered unsigned, with errorCode 000000, after a test calls answerUnsigned(true));
 * any other path checks RsaSign and the token and answers the request's fields (less RsaSign and AppAccessToken)
 * plus TxnReturnCode/TxnReturnMsg, signed with the gateway key. Refusals: {"errorCode":"OPEN-E-...","errorMsg":...}.
 * The signed request is the JSON body, or the "headdata" header when one is sent (HttpClientUtils.postBytes in 001).
 *
 * Test keys in stubs/keys/, made with (JDK 17 keytool, run in stubs/keys):
 * keytool -genkeypair -alias client -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=APP0001, O=Renronia Test" -storetype PKCS12 -keystore client.p12 -storepass client123 -keypass client123
 * keytool -exportcert -alias client -keystore client.p12 -storepass client123 -file client.cer
 * keytool -genkeypair -alias gateway -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost, O=Renronia Test" -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore gateway.p12 -storepass gateway123 -keypass gateway123
 * keytool -exportcert -alias gateway -keystore gateway.p12 -storepass gateway123 -file gateway.cer
 * keytool -importcert -noprompt -alias gateway -file gateway.cer -storetype PKCS12 -keystore trust.p12 -storepass trust123
 * keytool -genkeypair -alias client -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Other, O=Renronia Test" -storetype PKCS12 -keystore other.p12 -storepass client123 -keypass client123
 */
package com.renronia.stubs.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renronia.sdk.common.SdkConstants;
import com.renronia.sdk.utils.CertSignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayStub {

	private static final String KEYS = "../stubs/keys/";

	private static final char[] GATEWAY_PWD = "gateway123".toCharArray();

	private final Set<String> appIds;

	private volatile boolean unsigned;

	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	private final SecureRandom random = new SecureRandom();

	private final PrivateKey gatewayKey;

	private final PublicKey clientKey;

	private final ExecutorService executor;

	private final HttpServer server;

	private GatewayStub(int port, boolean https, String... appIds) throws Exception {
		this.appIds = new HashSet<String>(Arrays.asList(appIds));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYS + "gateway.p12")) {
			keyStore.load(in, GATEWAY_PWD);
		}
		gatewayKey = (PrivateKey) keyStore.getKey("gateway", GATEWAY_PWD);
		try (InputStream in = new FileInputStream(KEYS + "client.cer")) {
			clientKey = CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
		}
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (https) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, GATEWAY_PWD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "gateway-stub");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public static GatewayStub start(int port, boolean https, String... appIds) throws Exception {
		return new GatewayStub(port, https, appIds);
	}

	public void answerUnsigned(boolean unsigned) {
		this.unsigned = unsigned;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public String issuedToken(String appId) {
		return tokens.get(appId);
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String headdata = exchange.getRequestHeaders().getFirst("headdata");
			JSONObject request = JSON.parseObject(headdata != null ? headdata : new String(body, StandardCharsets.UTF_8));
			answer = answer(exchange.getRequestURI().getPath(), request);
		} catch (Exception e) {
			answer = error("OPEN-E-10000", "bad request: " + e);
		}
		byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private JSONObject answer(String path, JSONObject request) throws Exception {
		if (request == null) {
			return error("OPEN-E-10000", "empty request");
		}
		String id = request.getString(SdkConstants.applicationIdKey);
		String sign = request.getString(SdkConstants.rsaSignKey);
		boolean approve = path.endsWith(SdkConstants.approveDevPath);
		if (approve && !appIds.contains(id)) {
			return error("OPEN-E-10001", "unknown ApplicationID: " + id);
		}
		if (sign == null || !verify(request, sign)) {
			return error("OPEN-E-10002", "RsaSign check failed");
		}
		JSONObject answer = new JSONObject();
		if (approve) {
			byte[] bytes = new byte[16];
			random.nextBytes(bytes);
			StringBuilder token = new StringBuilder();
			for (byte b : bytes) {
				token.append(String.format("%02x", b));
			}
			tokens.put(id, token.toString());
			answer.put(SdkConstants.applicationIdKey, id);
			answer.put(SdkConstants.appAccessTokenKey, token.toString());
		} else {
			String token = id == null ? null : tokens.get(id);
			if (token == null || !token.equals(request.getString(SdkConstants.appAccessTokenKey))) {
				return error("OPEN-E-10003", "AppAccessToken check failed");
			}
			answer.putAll(request);
			answer.remove(SdkConstants.rsaSignKey);
			answer.remove(SdkConstants.appAccessTokenKey);
		}
		answer.put("TxnReturnCode", "000000");
		answer.put("TxnReturnMsg", "success");
		if (approve && unsigned) {
			answer.put("errorCode", "000000");
			return answer;
		}
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(gatewayKey);
		signature.update(CertSignUtil.canonical(answer));
		answer.put(SdkConstants.rsaSignKey, Base64.getEncoder().encodeToString(signature.sign()));
		return answer;
	}

	private boolean verify(JSONObject request, String sign) {
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(clientKey);
			signature.update(CertSignUtil.canonical(request));
			return signature.verify(Base64.getMimeDecoder().decode(sign));
		} catch (Exception e) {
			return false;
		}
	}

	private static JSONObject error(String code, String msg) {
		JSONObject error = new JSONObject();
		error.put("errorCode", code);
		error.put("errorMsg", msg);
		return error;
	}
}
