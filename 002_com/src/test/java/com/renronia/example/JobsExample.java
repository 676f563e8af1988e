/*
 * A main program, not a JUnit test, that runs the module's jobs in order against stubs bound to
 * the conf ports. It starts a gateway stub on 18080, a file server stub on 18090 serving a temp
 * directory, a short peer on 18100 with an 8-digit head, a long peer on 18101 with a 4-byte binary
 * head, and an HTTP server that echoes the method and body. The jobs, printed as J1 to J11, cover
 * SDK start and token, a file put and get compared by MD5, sends through the default, tcpShort and
 * tcpLong connectors, a container start with its connector states, and an inbound S001 request
 * over a long connection. The finally block stops every stub, and System.exit ends the JVM
 * afterwards.
 */
package com.renronia.example;

import com.renribex.esb.ftp.client.https.FtpGet;
import com.renribex.esb.ftp.client.https.FtpPut;
import com.renribex.esb.ftp.global.DataTools;
import com.renribex.esb.ftp.server.msg.FileMsgBean;
import com.renronia.container.APIContainerManager;
import com.renronia.container.core.sclite.ISystemicContext;
import com.renronia.container.protocol.IConnector;
import com.renronia.container.protocol.config.ProtocolManage;
import com.renronia.container.protocol.imp.TcpNioClientConnector;
import com.renronia.container.sclite.ContextConstants;
import com.renronia.container.sclite.ScliteFactory;
import com.renronia.sdk.RenroNiaSDK;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.stubs.esbpeer.EsbPeerStub;
import com.renronia.stubs.esbpeer.EsbPeerStub.Framing;
import com.renronia.stubs.fileserver.FileServerStub;
import com.renronia.stubs.gateway.GatewayStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Runs 002's jobs from their starts against the stand-ins of stubs/ on the conf ports (run from the 002_com directory):
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.renronia.example.JobsExample
 */
public class JobsExample {

	/**
	 * Assumes every connector answer here is a byte array holding UTF-8 text.
	 */
	private static String text(Object bytes) {
		return new String((byte[]) bytes, StandardCharsets.UTF_8);
	}

	/**
	 * The URL is set only when given, so the TCP sends leave HTTPURL unset; the pooled context is
	 * closed in every case.
	 */
	private static Object send(IConnector connector, String data, String url) throws Exception {
		ISystemicContext ctx = (ISystemicContext) ScliteFactory.getContextPool().create();
		try {
			ctx.setLocalizedValue(ContextConstants.ORIGINALDATA, data.getBytes(StandardCharsets.UTF_8));
			if (url != null)
				ctx.setLocalizedValue(ContextConstants.HTTPURL, url);
			return connector.send(ctx);
		} finally {
			ctx.close();
		}
	}

	/**
	 * Hashes the whole file in memory and renders the digest as hex for comparing the uploaded and
	 * downloaded copies.
	 */
	private static String md5(File f) throws Exception {
		return DataTools.bytesToHexString(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
	}

	/**
	 * Unlike the test helper, this wait gives up silently after about 3 seconds, so the example
	 * prints whatever count it reached.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
	}

	public static void main(String[] args) throws Exception {
		File dir = Files.createTempDirectory("jobs").toFile();
		File served = new File(dir, "served");
		served.mkdir();
		GatewayStub gateway = GatewayStub.start(18080, false, "APP0001");
		// The file server gets the gateway's issuedToken lookup so it can check tokens against the
		// ones the gateway issued.
		FileServerStub fileServer = FileServerStub.start(18090, served, "esbftp", "esbftp123", gateway::issuedToken);
		EsbPeerStub shortPeer = EsbPeerStub.startShort(18100, Framing.digits(8));
		EsbPeerStub longPeer = EsbPeerStub.startLong(18101, Framing.binary4());
		// answers "<method>:<body>"
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] out = (exchange.getRequestMethod() + ":" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			// Closing the exchange ends the reply after the body has been written.
			exchange.close();
		});
		server.start();
		try {
			RenroNiaSDK sdk = RenroNiaSDK.getInstance();
			// The connector lookups below run with no setup of their own after this init.
			sdk.init("conf/config.properties");
			System.out.println("J1  SDK started: appId=" + sdk.getAppID() + " version=" + SdkConfig.version);
			System.out.println("J1  token=" + sdk.getAppAccessToken() + " (gateway issued " + gateway.issuedToken("APP0001") + ")");

			File local = new File(dir, "local.bin");
			// Three full pieces plus 1000 bytes make the upload span four pieces, the last one
			// partial.
			byte[] data = new byte[3 * FileServerStub.PIECE_SIZE + 1000];
			// A fixed seed gives the same file content on every run.
			new Random(1).nextBytes(data);
			Files.write(local.toPath(), data);
			FileMsgBean put = new FtpPut(local.getPath(), "example.bin", false, null, new FileMsgBean()).doPutFile();
			System.out.println("J3  FtpPut " + local.length() + " bytes in " + put.getFileIndex() + " pieces, md5=" + put.getMd5());
			File back = new File(dir, "back.bin");
			boolean got = new FtpGet("example.bin", back.getPath(), false, null, "private", new FileMsgBean()).doGetFile();
			// The download counts as correct when the MD5 of the local file equals that of the
			// copy fetched back.
			System.out.println("J4  FtpGet " + got + ": " + back.length() + " bytes, md5=" + md5(back) + ", equal=" + md5(local).equals(md5(back)));

			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
			System.out.println("J6  default connector send to " + url + " -> " + text(send(ProtocolManage.getConnector("default"), "报文", url)));

			System.out.println("J8  tcpShort send -> peer answer " + text(send(ProtocolManage.getConnector("tcpShort"), "<Service>ping</Service>", null)));

			TcpNioClientConnector tcpLong = (TcpNioClientConnector) ProtocolManage.getConnector("tcpLong");
			// The long peer should see two connections from tcpLong before a frame is sent.
			waitFor(() -> longPeer.connectionCount() == 2);
			System.out.println("J9  tcpLong connections at the peer: " + longPeer.connectionCount());
			send(tcpLong, "frame-1", null);
			System.out.println("J9  peer received frame: " + text(longPeer.received(3000)));
			// Stopping tcpLong and waiting for zero connections leaves the peer free before the
			// container opens its own connections.
			tcpLong.stop();
			waitFor(() -> longPeer.connectionCount() == 0);

			String root = new File("").getAbsolutePath();
			// The container reads the same conf and creates its own connectors, which the loop
			// below reports.
			APIContainerManager manager = APIContainerManager.getInstance(root);
			System.out.println("J11 container " + manager.getInstanceId() + " started from " + root + "/conf");
			for (String id : new String[] { "default", "tcpShort", "tcpLong" }) {
				IConnector connector = ProtocolManage.getConnector(id);
				System.out.println("J11 connector " + id + ": " + connector.getClass().getSimpleName() + " started=" + connector.isStarted());
			}

			waitFor(() -> longPeer.connectionCount() == 2);
			// a request frame: a type byte (dropped by ClientKeyObj), then the message whose SvcCd names the service
			byte[] request = "T<Service><SysHead><SvcCd>S001</SvcCd></SysHead><Body>hello</Body></Service>".getBytes(StandardCharsets.UTF_8);
			longPeer.send(request);
			// Prints the message without its leading type byte.
			System.out.println("J10 peer sent " + new String(request, 1, request.length - 1, StandardCharsets.UTF_8));
			System.out.println("J10 peer got  " + text(longPeer.received(3000)));
			// Stops the container's tcpLong so its connections close before the stubs go down.
			ProtocolManage.getConnector("tcpLong").stop();
		} finally {
			server.stop(0);
			longPeer.stop();
			shortPeer.stop();
			fileServer.stop();
			gateway.stop();
		}
		// Ends the JVM even if threads started during the run are still alive.
		System.exit(0);
	}
}
