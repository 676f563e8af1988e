package com.renronia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renronia.container.protocol.config.ProtocolConfigManager;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.sdk.utils.HttpClientUtils;
import com.renronia.sdk.utils.JsonUtils;
import com.renronia.sdk.utils.RequestParamBuilder;
import com.renronia.stubs.gateway.GatewayStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RenroNiaSDKTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static GatewayStub gateway;

	/** Request bean: RequestParamBuilder reads every field through its getter */
	public static class QueryRequest {
		private String CnsmrSeqNo;
		private String TxnClientNo = "600103546075";

		QueryRequest(String seq) {
			CnsmrSeqNo = seq;
		}

		public String getCnsmrSeqNo() {
			return CnsmrSeqNo;
		}

		public String getTxnClientNo() {
			return TxnClientNo;
		}
	}

	/** The same bean made serializable: serialVersionUID has no getter */
	public static class SerialQueryRequest extends QueryRequest implements Serializable {
		/**
		 * Has no getter, so the request builder must leave it out. This is checked by the
		 * TxnClientNo assert in the signed-call test.
		 */
		private static final long serialVersionUID = 1L;

		SerialQueryRequest(String seq) {
			super(seq);
		}
	}

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = GatewayStub.start(18080, false, "APP0001");
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	/** conf/config.properties with one key changed, written as config.properties in a new folder */
	private static String confWith(String key, String value) throws Exception {
		// Starts from the unchanged conf file on every call, so only one key differs.
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream("conf/config.properties")) {
			prop.load(in);
		}
		prop.setProperty(key, value);
		File file = new File(tmp.newFolder(), "config.properties");
		try (OutputStream out = new FileOutputStream(file)) {
			prop.store(out, null);
		}
		return file.getPath();
	}

	@Test
	public void initLoadsConfAndHoldsTheGatewayTokenButNotWithAnUnknownKey() throws Exception {
		RenroNiaSDK sdk = RenroNiaSDK.getInstance();
		sdk.init("conf/config.properties");
		assertEquals("1.0.6", SdkConfig.version);
		assertEquals("APP0001", sdk.getAppID());
		// init also loads the protocols, so "default" is started by now.
		assertTrue(ProtocolConfigManager.getProtocol("default").isStarted());
		assertNotNull(sdk.getAppAccessToken());
		assertEquals(gateway.issuedToken("APP0001"), sdk.getAppAccessToken());

		// With a key file the gateway does not know, init ends without a token.
		sdk.init(confWith("KEYPATH", "../stubs/keys/other.p12"));
		assertNull(sdk.getAppAccessToken());

		// Unsigned answers also leave no token. The flag is reset in finally so later tests get
		// signed answers.
		gateway.answerUnsigned(true);
		try {
			sdk.init("conf/config.properties");
			assertNull(sdk.getAppAccessToken());
		} finally {
			gateway.answerUnsigned(false);
		}
	}

	private static Map<String, Object> query(String seq) {
		RenroNiaSDK sdk = RenroNiaSDK.getInstance();
		return RequestParamBuilder.buildAppRequestParamsWithNewSeqNo(new QueryRequest(seq), sdk.getAppID(), sdk.getAppAccessToken());
	}

	@Test
	public void signedCallIsAnsweredAndCheckedOverHttpAndHttps() throws Exception {
		RenroNiaSDK.getInstance().init("conf/config.properties");
		Map<String, Object> params = query("P66666");
		String answer = new HttpClientUtils().postJson("/api/query", params);
		Map<String, Object> result = RequestParamBuilder.processResponseMap(JsonUtils.parseMapSafe(answer));
		assertEquals(answer, "000000", result.get("TxnReturnCode"));
		assertEquals(params.get("CnsmrSeqNo"), result.get("CnsmrSeqNo"));
		assertEquals("600103546075", result.get("TxnClientNo"));

		Map<String, Object> tampered = JsonUtils.parseMapSafe(answer);
		tampered.put("TxnClientNo", "600103546076");
		// Changing one answer field breaks the signature check, which gives OPEN-E-200001. A
		// sendFlag of "Y" is refused with the same code.
		assertEquals("OPEN-E-200001", RequestParamBuilder.processResponseMap(tampered).get("TxnReturnCode"));
		Map<String, Object> flagged = JsonUtils.parseMapSafe(answer);
		flagged.put("sendFlag", "Y");
		assertEquals("OPEN-E-200001", RequestParamBuilder.processResponseMap(flagged).get("TxnReturnCode"));

		// The builder itself rejects these sequence numbers: a hyphen gives OPEN-E-20005, a blank
		// one OPEN-E-20007.
		assertEquals("OPEN-E-20005", query("P6-66").get("TxnReturnCode"));
		assertEquals("OPEN-E-20007", query(" ").get("TxnReturnCode"));
		RenroNiaSDK sdk = RenroNiaSDK.getInstance();
		assertEquals("600103546075", RequestParamBuilder.buildAppRequestParamsWithNewSeqNo(new SerialQueryRequest("P66666"), sdk.getAppID(), sdk.getAppAccessToken()).get("TxnClientNo"));

		// Port 0 with TLS. init is pointed at it through PUBLIC_URL, and the token must come from
		// this gateway.
		GatewayStub https = GatewayStub.start(0, true, "APP0001");
		try {
			RenroNiaSDK.getInstance().init(confWith("PUBLIC_URL", "https://127.0.0.1:" + https.getPort()));
			assertEquals(https.issuedToken("APP0001"), RenroNiaSDK.getInstance().getAppAccessToken());
			answer = new HttpClientUtils().postJson("/api/query", query("P66666"));
			assertEquals(answer, "000000", RequestParamBuilder.processResponseMap(JsonUtils.parseMapSafe(answer)).get("TxnReturnCode"));
		} finally {
			https.stop();
		}
	}
}
