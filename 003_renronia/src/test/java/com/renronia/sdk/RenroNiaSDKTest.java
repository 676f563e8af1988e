/*
 * Starts one GatewayStub for the whole class on a free port. Each test runs sdk.init against a
 * temporary copy of conf/config.properties with some keys overridden. The tests share the gateway
 * and the static SdkConfig, so each one undoes what it changes: the unsigned-answer switch and the
 * multi-app map.
 */
package com.renronia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renronia.container.protocol.config.ConnectorRegistry;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.stubs.gateway.GatewayStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The SDK starts from conf/config.properties (PUBLIC_URL on the gateway stand-in's free port) and holds its token. */
public class RenroNiaSDKTest {

	private static GatewayStub gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		// Port 0 picks a free port; false asks for plain HTTP, where RequestUtilsTest passes true
		// for HTTPS; only APP0001 and APP0002 are given to the gateway.
		gateway = GatewayStub.start(0, false, "APP0001", "APP0002");
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	/** A copy of conf/config.properties with the given keys changed (key, value, key, value...). */
	static String configWith(String... pairs) throws Exception {
		// Reads conf/config.properties relative to the working directory, so the tests must run
		// from 003_renronia. Pairs must come in an even count; an odd count fails with
		// ArrayIndexOutOfBoundsException at pairs[i + 1]. The copy is a temp file removed when the
		// JVM exits.
		Properties props = new Properties();
		InputStream in = new FileInputStream("conf/config.properties");
		props.load(in);
		in.close();
		for (int i = 0; i < pairs.length; i += 2) {
			props.setProperty(pairs[i], pairs[i + 1]);
		}
		File file = File.createTempFile("config", ".properties");
		file.deleteOnExit();
		OutputStream out = new FileOutputStream(file);
		props.store(out, null);
		out.close();
		return file.getPath();
	}

	@Test
	public void initHoldsTokenWrongKeyGetsNone() throws Exception {
		RenroNiaSDK sdk = RenroNiaSDK.getInstance();
		String url = "http://127.0.0.1:" + gateway.getPort();
		sdk.init(configWith("PUBLIC_URL", url));
		assertEquals("APP0001", SdkConfig.appId);
		assertEquals("1.0.6", SdkConfig.version);
		assertTrue(ConnectorRegistry.getByProtocolId("default").isStarted());
		assertNotNull(sdk.getAppAccessToken());
		assertEquals(gateway.issuedToken("APP0001"), sdk.getAppAccessToken());

		// Swapping in another key file leaves the SDK with no token.
		sdk.init(configWith("PUBLIC_URL", url, "KEYPATH", "../stubs/keys/other.p12"));
		assertNull(sdk.getAppAccessToken());

		gateway.answerUnsigned(true);
		try {
			sdk.init(configWith("PUBLIC_URL", url));
			assertNull(sdk.getAppAccessToken());
		} finally {
			// Reset in finally so that a failing assertion does not leave the shared gateway
			// answering unsigned for later tests.
			gateway.answerUnsigned(false);
		}
	}

	@Test
	public void multiAppInitGivesEachKnownAppItsToken() throws Exception {
		String key = "../stubs/keys/client.p12";
		String path = configWith("PUBLIC_URL", "http://127.0.0.1:" + gateway.getPort(), "MUTI.USER", "M",
				"APP_ID.a", "APP0001", "KEYPATH.a", key, "CLIENT_PWD.a", "client123",
				"APP_ID.b", "APP0002", "KEYPATH.b", key, "CLIENT_PWD.b", "client123",
				"APP_ID.c", "APP0003", "KEYPATH.c", key, "CLIENT_PWD.c", "client123");
		try {
			RenroNiaSDK.getInstance().init(path);
			assertNotNull(SdkConfig.appConfigs.get("a").getAppAccessToken());
			assertEquals(gateway.issuedToken("APP0001"), SdkConfig.appConfigs.get("a").getAppAccessToken());
			assertEquals(gateway.issuedToken("APP0002"), SdkConfig.appConfigs.get("b").getAppAccessToken());
			assertNotEquals(gateway.issuedToken("APP0001"), gateway.issuedToken("APP0002"));
			// APP0003 is not one of the apps the gateway was started with, so entry c gets no
			// token while a and b each get their own.
			assertNull(SdkConfig.appConfigs.get("c").getAppAccessToken());
		} finally {
			SdkConfig.appConfigs.clear();
		}
	}
}
