/*
 * Runs the jobs in order as a main program. It starts the gateway stub, the ESB peer stub and a
 * file server stub over a temporary folder. It then inits the SDK, makes a signed query, uploads
 * and downloads a file, exchanges one framed message with the peer and gets the service container,
 * printing a line for each job. The finally block stops every stub and deletes the folder,
 * whichever job fails.
 */
package com.renronia.example;

import com.renribex.esb.ftp.client.https.FtpGet;
import com.renribex.esb.ftp.client.https.FtpPut;
import com.renribex.esb.ftp.global.DataTools;
import com.renribex.esb.ftp.server.msg.FileMsgBean;
import com.renronia.container.ServiceContainer;
import com.renronia.container.protocol.config.ProtocolConfigManager;
import com.renronia.container.protocol.imp.SocketConnector;
import com.renronia.sdk.RenroNiaSDK;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.sdk.utils.HttpClientUtils;
import com.renronia.sdk.utils.JsonUtils;
import com.renronia.sdk.utils.RequestParamBuilder;
import com.renronia.stubs.esbpeer.EsbPeerStub;
import com.renronia.stubs.fileserver.FileServerStub;
import com.renronia.stubs.gateway.GatewayStub;

import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Map;
import java.util.Random;

/**
 * Runs 001's jobs from their starts against the stand-ins of stubs/ on the conf ports
 * (gateway 18080, file server 18090, ESB peer short connection 18100); run from the 001_com directory.
 */
public class JobsExample {

	/** Request bean: RequestParamBuilder reads every field through its getter */
	public static class QueryRequest {
		/**
		 * These are sample values with no setters, so they are the only values a QueryRequest
		 * carries.
		 */
		private String CnsmrSeqNo = "P66666";
		private String TxnClientNo = "600103546075";

		public String getCnsmrSeqNo() {
			return CnsmrSeqNo;
		}

		public String getTxnClientNo() {
			return TxnClientNo;
		}
	}

	/**
	 * Hex MD5 of the whole file, used to compare the download with the upload.
	 */
	private static String md5(File f) throws Exception {
		return DataTools.bytesToHexString(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
	}

	public static void main(String[] args) throws Exception {
		// The ports 18080, 18100 and 18090 are the ones conf names, so changing them here alone
		// breaks the jobs.
		GatewayStub gateway = GatewayStub.start(18080, false, "APP0001");
		EsbPeerStub peer = EsbPeerStub.startShort(18100, EsbPeerStub.Framing.digits(8));
		File folder = Files.createTempDirectory("jobs-example").toFile();
		File served = new File(folder, "served");
		// The served subfolder holds what the file server stores, and the upload is checked
		// against it.
		served.mkdir();
		// uid/passwd of conf/config.properties (passwd is stored there 3DES-encoded)
		FileServerStub fileServer = FileServerStub.start(18090, served, "esbftp", "esbftp123", gateway::issuedToken);
		try {
			// SDK start from conf: version, app id, the token the gateway approved
			RenroNiaSDK sdk = RenroNiaSDK.getInstance();
			sdk.init("conf/config.properties");
			// The SDK's token is printed next to the one the gateway issued for APP0001, so a
			// mismatch shows at once.
			System.out.println("J1 SDK started: version " + SdkConfig.version + ", app id " + sdk.getAppID()
					+ ", token " + sdk.getAppAccessToken() + " (gateway issued " + gateway.issuedToken("APP0001") + ")");

			// Signed API call, answer verified with the gateway certificate
			Map<String, Object> params = RequestParamBuilder.buildAppRequestParamsWithNewSeqNo(new QueryRequest(),
					sdk.getAppID(), sdk.getAppAccessToken());
			String answer = new HttpClientUtils().postJson("/api/query", params);
			Map<String, Object> result = RequestParamBuilder.processResponseMap(JsonUtils.parseMapSafe(answer));
			// The CnsmrSeqNo that was sent is printed next to the one in the answer so the two can
			// be compared.
			System.out.println("J2 signed call /api/query: TxnReturnCode " + result.get("TxnReturnCode") + ", "
					+ result.get("TxnReturnMsg") + ", CnsmrSeqNo " + result.get("CnsmrSeqNo") + " (sent "
					+ params.get("CnsmrSeqNo") + "), TxnClientNo " + result.get("TxnClientNo"));

			// Upload a file of a few pieces, download it back
			byte[] data = new byte[3 * FileServerStub.PIECE_SIZE + 1000];
			// The fixed seed 1 gives the same bytes on every run. The size is three whole pieces
			// plus 1000 bytes.
			new Random(1).nextBytes(data);
			File local = new File(folder, "up.bin");
			Files.write(local.toPath(), data);
			// doPutFile returns the bean whose piece count and MD5 are printed below.
			FileMsgBean put = new FtpPut(local.getPath(), "example.bin", false, null, new FileMsgBean()).doPutFile();
			System.out.println("J3 FtpPut " + local.length() + " bytes in " + put.getFileIndex() + " pieces, md5 "
					+ put.getMd5() + "; server holds " + new File(served, "example.bin").length() + " bytes");
			File back = new File(folder, "down.bin");
			FileMsgBean get = new FileMsgBean();
			// The download goes to a different local file, so the check below compares two files.
			boolean got = new FtpGet("example.bin", back.getPath(), false, null, "private", get).doGetFile();
			System.out.println("J4 FtpGet " + got + ": " + back.length() + " bytes in " + get.getFileIndex()
					+ " pieces, md5 " + md5(back) + ", equal to the upload: "
					+ (back.length() == local.length() && md5(back).equals(md5(local))));

			// Short connection to the ESB peer (8-digit length head), one request, one answer
			try (Socket socket = SocketConnector.connect("127.0.0.1", 18100, 1500, 2000)) {
				// The frame is the length 00000005 in 8 ASCII digits followed by the 5-byte body,
				// and the answer is read head first in the same way.
				socket.getOutputStream().write("00000005hello".getBytes());
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[8];
				in.readFully(head);
				byte[] body = new byte[Integer.parseInt(new String(head))];
				in.readFully(body);
				System.out.println("J8 SocketConnector to 127.0.0.1:18100: sent \"hello\", answer \"" + new String(body) + "\"");
			}

			// The service container with the connectors of conf/protocol.xml
			ServiceContainer container = ServiceContainer.getInstance();
			System.out.println("J11 ServiceContainer " + (container != null ? "started" : "absent") + ", connector default: "
					+ ProtocolConfigManager.getProtocol("default").getClass().getName() + ", started "
					+ ProtocolConfigManager.getProtocol("default").isStarted());
		} finally {
			// Stubs are stopped in the reverse order of their start.
			peer.stop();
			fileServer.stop();
			gateway.stop();
			// Sorting paths in reverse puts each child before its folder, so every folder is
			// already empty when it is deleted.
			Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		// System.exit ends the JVM even if threads started by the jobs are still running.
		System.exit(0);
	}
}
