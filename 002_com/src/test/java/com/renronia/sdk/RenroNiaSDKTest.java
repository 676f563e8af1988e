/*
 * Drives RenroNiaSDK.init against a GatewayStub started on a free port for each test, and checks
 * what init leaves behind: the SDK version, the default connector, the FTP common URL, the app ID
 * and the access token. Each call writes its own copy of conf/config.properties whose PUBLIC_URL
 * points at the running gateway and whose KEYPATH names a key file. The same SDK singleton is
 * therefore initialised again with other keys and schemes. The token must equal what the gateway
 * reports it issued, and must be null after init with an unknown key or when the gateway answers
 * unsigned.
 */
package com.renronia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.renronia.container.protocol.config.ProtocolManage;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.stubs.gateway.GatewayStub;
import com.renribex.esb.ftp.client.https.FtpClientConfig;
import com.renribex.esb.ftp.client.https.FtpClientConfigSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** RenroNiaSDK.init loads conf/config.properties and gets the app token from the gateway stand-in. */
public class RenroNiaSDKTest {

	private GatewayStub gateway;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which getPort then reports to config; the
		// boolean selects https, as the https test passes true.
		gateway = GatewayStub.start(0, false, "APP0001");
	}

	@After
	public void stop() {
		gateway.stop();
	}

	/** conf/config.properties copied to a temporary folder, pointed at the running stand-in over http or https */
	private String config(String keyPath, String scheme) throws Exception {
		Properties prop = new Properties();
		InputStream in = new FileInputStream("conf/config.properties");
		prop.load(in);
		in.close();
		// Only PUBLIC_URL and KEYPATH are overridden and every other setting comes from the shared
		// conf file, so the FTP URL asserted below is not tied to the gateway's port.
		prop.setProperty("PUBLIC_URL", scheme + "://127.0.0.1:" + gateway.getPort());
		prop.setProperty("KEYPATH", keyPath);
		// A fresh temporary directory per call means each init reads its own file.
		File file = new File(Files.createTempDirectory("sdk").toFile(), "config.properties");
		OutputStream out = new FileOutputStream(file);
		prop.store(out, null);
		out.close();
		return file.getPath();
	}

	@Test
	public void initHoldsTokenOnlyForKnownKey() throws Exception {
		RenroNiaSDK sdk = RenroNiaSDK.getInstance();
		sdk.init(config("../stubs/keys/client.p12", "http"));
		assertEquals("1.0.6", SdkConfig.version);
		assertNotNull(ProtocolManage.getConnector("default"));
		assertEquals("http://127.0.0.1:18090/ftp/", FtpClientConfigSet.getInstanceof().getConfig(FtpClientConfig.COMMON).getUrl());
		assertEquals("APP0001", sdk.getAppID());
		assertNotNull(sdk.getAppAccessToken());
		assertEquals(gateway.issuedToken("APP0001"), sdk.getAppAccessToken());

		// Calling init again on the same singleton with a key the gateway does not know must clear
		// the earlier token, not keep it.
		sdk.init(config("../stubs/keys/other.p12", "http"));
		assertNull(sdk.getAppAccessToken());

		// From here the gateway answers without a signature, so even the known key must leave no
		// token.
		gateway.answerUnsigned(true);
		sdk.init(config("../stubs/keys/client.p12", "http"));
		assertNull(sdk.getAppAccessToken());
	}

	@Test
	public void initGetsTokenOverHttps() throws Exception {
		gateway.stop();
		gateway = GatewayStub.start(0, true, "APP0001");
		RenroNiaSDK.getInstance().init(config("../stubs/keys/client.p12", "https"));
		assertNotNull(RenroNiaSDK.getInstance().getAppAccessToken());
		assertEquals(gateway.issuedToken("APP0001"), RenroNiaSDK.getInstance().getAppAccessToken());
	}
}
