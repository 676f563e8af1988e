/*
 * Posts signed requests to GatewayStub's /api/txn through HttpClientUtil and checks the answers
 * with RequestUtils.parseResponse, over HTTP and over HTTPS. Each test starts its own gateway on a
 * free port and uses RenroNiaSDKTest.configWith to init the SDK, so the token comes from that
 * gateway. Failures show up as TxnReturnCode values in the returned map, not as exceptions.
 */
package com.renronia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.renronia.bean.ConfigBean;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.sdk.utils.HttpClientUtil;
import com.renronia.sdk.utils.JsonUtil;
import com.renronia.sdk.utils.RequestUtils;
import com.renronia.stubs.gateway.GatewayStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

/** A signed call through HttpClientUtil to the gateway, and the check of its answer. */
public class RequestUtilsTest {

	/** A request bean as callers pass it (read by its getters). */
	public static class Txn {
		private String TxnCode = "BIWS506";
		private String CnsmrSeqNo;

		/**
		 * The sequence number is set per instance, so buildParamsWithSeqNo can be given P66666,
		 * the shorter P66 and P66-66 with a hyphen.
		 */
		Txn(String cnsmrSeqNo) {
			this.CnsmrSeqNo = cnsmrSeqNo;
		}

		public String getTxnCode() {
			return TxnCode;
		}

		public String getCnsmrSeqNo() {
			return CnsmrSeqNo;
		}
	}

	private static Map<String, Object> call(Map<String, Object> params) {
		return RequestUtils.parseResponse(JsonUtil.toMap(new HttpClientUtil().post("/api/txn", params)));
	}

	@Test
	public void signedCallAndAnswerCheck() throws Exception {
		GatewayStub gateway = GatewayStub.start(0, false, "APP0001");
		try {
			RenroNiaSDK sdk = RenroNiaSDK.getInstance();
			sdk.init(RenroNiaSDKTest.configWith("PUBLIC_URL", "http://127.0.0.1:" + gateway.getPort()));
			String token = sdk.getAppAccessToken();

			Map<String, Object> answer = call(RequestUtils.buildParamsWithAppIds(new Txn("P66666"), SdkConfig.appId, token));
			assertEquals("000000", answer.get("TxnReturnCode"));
			assertEquals("BIWS506", answer.get("TxnCode"));
			assertEquals("1.0.6", answer.get("SdkVersionNo"));

			// A ConfigBean built from the SDK's own appId, key path and password, with the token
			// set on it, gives buildParamsWithSeqNo the same identity that buildParamsWithAppIds
			// used.
			ConfigBean config = new ConfigBean("1", SdkConfig.appId, SdkConfig.keyPath, SdkConfig.clientPwd);
			config.setAppAccessToken(token);
			answer = call(RequestUtils.buildParamsWithSeqNo(new Txn("P66666"), config));
			assertEquals("000000", answer.get("TxnReturnCode"));
			// The answered CnsmrSeqNo differs from the one sent yet starts with all six characters
			// of P66666, so it must be longer than six characters.
			assertNotEquals("P66666", answer.get("CnsmrSeqNo"));
			assertEquals("P66666", ((String) answer.get("CnsmrSeqNo")).substring(0, 6));
			// For these sequence numbers buildParamsWithSeqNo returns a map carrying an error
			// code: P66 yields OPEN-E-20007 and P66-66 yields OPEN-E-20005.
			assertEquals("OPEN-E-20007", RequestUtils.buildParamsWithSeqNo(new Txn("P66"), config).get("TxnReturnCode"));
			assertEquals("OPEN-E-20005", RequestUtils.buildParamsWithSeqNo(new Txn("P66-66"), config).get("TxnReturnCode"));

			// the gateway refuses a wrong token; its unsigned refusal comes back as the answer code
			answer = call(RequestUtils.buildParamsWithAppIds(new Txn("P66666"), SdkConfig.appId, "wrong"));
			assertEquals("OPEN-E-10003", answer.get("TxnReturnCode"));

			// a signed answer with a changed field, and an answer without signature, are rejected
			Map<String, Object> raw = JsonUtil.toMap(new HttpClientUtil().post("/api/txn",
					RequestUtils.buildParamsWithAppIds(new Txn("P66666"), SdkConfig.appId, token)));
			// Changing one field after signing makes the check fail with OPEN-E-200001; the next
			// step reuses this altered map, so there the removed RsaSign is what yields
			// OPEN-E-200002.
			raw.put("TxnCode", "BIWS999");
			assertEquals("OPEN-E-200001", RequestUtils.parseResponse(raw).get("TxnReturnCode"));
			raw.remove("RsaSign");
			assertEquals("OPEN-E-200002", RequestUtils.parseResponse(raw).get("TxnReturnCode"));
			// a signed answer that carries the send flag is checked like any other
			raw = JsonUtil.toMap(new HttpClientUtil().post("/api/txn",
					RequestUtils.buildParamsWithAppIds(new Txn("P66666"), SdkConfig.appId, token)));
			// Adding sendFlag Y to an otherwise untouched signed answer fails the check with the
			// same code as the altered TxnCode.
			raw.put("sendFlag", "Y");
			assertEquals("OPEN-E-200001", RequestUtils.parseResponse(raw).get("TxnReturnCode"));
		} finally {
			gateway.stop();
		}
	}

	@Test
	public void signedCallOverHttps() throws Exception {
		GatewayStub gateway = GatewayStub.start(0, true, "APP0001");
		try {
			File protocol = File.createTempFile("protocol", ".xml");
			protocol.deleteOnExit();
			String xml = new String(Files.readAllBytes(new File("conf/protocol.xml").toPath()), StandardCharsets.UTF_8);
			String url = "https://127.0.0.1:" + gateway.getPort();
			Files.write(protocol.toPath(), xml.replace("http://127.0.0.1:18080", url).getBytes(StandardCharsets.UTF_8));
			RenroNiaSDK sdk = RenroNiaSDK.getInstance();
			sdk.init(RenroNiaSDKTest.configWith("PUBLIC_URL", url, "PROTOCOL_PATH", protocol.getPath()));
			assertEquals(gateway.issuedToken("APP0001"), sdk.getAppAccessToken());
			Map<String, Object> answer = call(RequestUtils.buildParamsWithAppIds(new Txn("P66666"), SdkConfig.appId, sdk.getAppAccessToken()));
			assertEquals("000000", answer.get("TxnReturnCode"));
			assertEquals("BIWS506", answer.get("TxnCode"));

			// without a trust store the gateway's test certificate is not trusted, so no token is issued
			sdk.init(RenroNiaSDKTest.configWith("PUBLIC_URL", url, "PROTOCOL_PATH", protocol.getPath(), "TRUST_STORE_PATH", ""));
			assertNull(sdk.getAppAccessToken());
		} finally {
			gateway.stop();
		}
	}
}
