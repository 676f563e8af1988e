/*
 * Tests the file client and the server FtpConnector. Class setup starts the gateway stub on 18080
 * and a file server stub on 18090 over a temporary folder, then inits the SDK from
 * conf/config.properties, and all the tests share these servers. Round trips are checked by piece
 * count, MD5 and the stored bytes, and resume by the start piece. Piece framing is checked by
 * feeding readCont on the server connector a body that arrives one byte per read, and the client
 * connector a cut frame.
 */
package com.renribex.esb.ftp.client.https;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renribex.esb.ftp.global.DataTools;
import com.renribex.esb.ftp.server.error.FtpErrCode;
import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.msg.FileMsgBean;
import com.renronia.sdk.RenroNiaSDK;
import com.renronia.stubs.fileserver.FileServerStub;
import com.renronia.stubs.gateway.GatewayStub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FtpPut/FtpGet against the file-server stand-in, whose servlet runs this part's server FtpConnector;
 * the app token comes from RenroNiaSDK.init against the gateway stand-in.
 */
public class FtpTransferTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static GatewayStub gateway;

	private static FileServerStub fileServer;

	private static File served;

	@BeforeClass
	public static void start() throws Exception {
		gateway = GatewayStub.start(18080, false, "APP0001");
		served = tmp.newFolder("served");
		fileServer = FileServerStub.start(18090, served, "esbftp", "esbftp123", gateway::issuedToken);
		RenroNiaSDK.getInstance().init("conf/config.properties");
	}

	@AfterClass
	public static void stop() throws Exception {
		// Servers are stopped in the reverse order of their start.
		fileServer.stop();
		gateway.stop();
	}

	private static File localFile(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding Random with the size makes the content the same on every run, and files of equal
		// size get identical bytes.
		new Random(size).nextBytes(data);
		File f = tmp.newFile(name);
		Files.write(f.toPath(), data);
		return f;
	}

	private static String md5(File f) throws Exception {
		// Hex MD5 of the whole file, the form that getMd5 of the put bean is compared with.
		return DataTools.bytesToHexString(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
	}

	@Test
	public void uploadedFileComesBackByteForByte() throws Exception {
		// Each round trip runs without and then with scrt, and only with scrt must the download
		// bean hold a DES key.
		for (boolean scrt : new boolean[] { false, true }) {
			File local = localFile("up-" + scrt + ".bin", 14 * FileServerStub.PIECE_SIZE + 1000); // more pieces than connPerHostCount
			FileMsgBean put = new FtpPut(local.getPath(), "round-" + scrt + ".bin", scrt, null, new FileMsgBean())
					.doPutFile();
			// Fourteen whole pieces plus the 1000-byte tail make 15.
			assertEquals(15, put.getFileIndex());
			assertEquals(md5(local), put.getMd5());
			assertArrayEquals(Files.readAllBytes(local.toPath()),
					Files.readAllBytes(new File(served, "round-" + scrt + ".bin").toPath()));

			File other = new File(tmp.getRoot(), "down-" + scrt + ".bin");
			FileMsgBean getBean = new FileMsgBean();
			// The same remote name is downloaded into a separate local file, and the result is
			// compared byte for byte with the upload.
			assertTrue(new FtpGet("round-" + scrt + ".bin", other.getPath(), scrt, null, "private", getBean)
					.doGetFile());
			assertEquals(15, getBean.getFileIndex());
			assertEquals(scrt, getBean.getDesKey() != null);
			assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(other.toPath()));
		}
	}

	@Test
	public void interruptedUploadResumesFromThePieceTheServerNames() throws Exception {
		File local = localFile("resume.bin", 4 * FileServerStub.PIECE_SIZE + 10);
		// The server stops after two pieces, so the first doPutFile fails with 207 and leaves two
		// pieces in resume.bin.part.
		fileServer.stopUploadAfter(2);
		try {
			new FtpPut(local.getPath(), "resume.bin", false, null, new FileMsgBean()).doPutFile();
			fail("the server stopped the upload");
		} catch (FtpException e) {
			assertEquals("207", e.getMessage());
		}
		assertEquals(2 * FileServerStub.PIECE_SIZE, new File(served, "resume.bin.part").length());

		FileMsgBean bean = new FileMsgBean();
		// The constructor alone is expected to read the resume state, with the continue flag set
		// and start piece 2.
		FtpPut put = new FtpPut(local.getPath(), "resume.bin", false, null, bean);
		assertTrue(bean.isContinueFlag());
		assertEquals(2, bean.getStartPiece());
		put.doPutFile();
		// 5 counts four whole pieces plus the 10-byte tail.
		assertEquals(5, bean.getFileIndex());
		assertArrayEquals(Files.readAllBytes(local.toPath()),
				Files.readAllBytes(new File(served, "resume.bin").toPath()));
	}

	/** the server side reading a request body that arrives one byte per read */
	private static com.renribex.esb.ftp.server.http.FtpConnector server(byte[] body) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		ServletInputStream sin = new ServletInputStream() {
			public int read() {
				return in.read();
			}
			public int read(byte[] b, int off, int len) {
				// Each bulk read hands out at most one byte, so readCont must keep reading until
				// the announced length is reached.
				return in.read(b, off, Math.min(len, 1));
			}
			// isFinished holds once the underlying bytes are used up.
			public boolean isFinished() {
				return in.available() == 0;
			}
			public boolean isReady() {
				return true;
			}
			public void setReadListener(ReadListener listener) {
			}
		};
		// The request proxy answers getInputStream with the stream above and null to every other
		// method, and the response proxy returns null for every method.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(FtpTransferTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "getInputStream".equals(m.getName()) ? sin : null);
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(FtpTransferTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> null);
		return new com.renribex.esb.ftp.server.http.FtpConnector(req, resp);
	}

	@Test
	public void pieceIsReadWholeOrRefused() throws Exception {
		FileMsgBean bean = new FileMsgBean();
		// The header 0,0,0,3 announces three bytes, and they arrive one per read, so fileCont must
		// be abc.
		server(new byte[] { 0, 0, 0, 3, 'a', 'b', 'c' }).readCont(bean);
		assertArrayEquals("abc".getBytes(), bean.getFileCont());

		// The header announces 10 bytes but only three follow, and both the server and the client
		// connector must refuse this with EFS0019.
		byte[] truncated = { 0, 0, 0, 10, 'a', 'b', 'c' };
		try {
			server(truncated).readCont(new FileMsgBean());
			fail("server kept a 3-byte piece announced as 10 bytes");
		} catch (FtpException e) {
			assertEquals("EFS0019", e.getMessage());
		}
		try {
			// The client connector reads from a plain stream that hands over the three bytes at
			// once.
			new FtpConnector("http://127.0.0.1:18090/ftp/").readCont(new FileMsgBean(), new ByteArrayInputStream(truncated));
			fail("client kept a 3-byte piece announced as 10 bytes");
		} catch (FtpException e) {
			assertEquals("EFS0019", e.getMessage());
		}
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		// A config with the COMMON url, uid esbftp and a wrong password is registered as WRONG,
		// and the FtpPut call uses that name.
		FtpClientConfig wrong = new FtpClientConfig();
		wrong.setUrl(FtpClientConfigSet.getInstanceof().getConfig("COMMON").getUrl());
		wrong.setUid("esbftp");
		wrong.setPasswd("not-the-password");
		FtpClientConfigSet.getInstanceof().addConfig("WRONG", wrong);
		FileMsgBean bean = new FileMsgBean();
		try {
			// The constructor is expected to fail before any upload, putting the text of EFS0051
			// into fileRetMsg.
			new FtpPut(localFile("refused.bin", 100).getPath(), "refused.bin", false, "WRONG", bean);
			fail("wrong password accepted");
		} catch (FtpException e) {
			assertEquals("EFS0051", e.getMessage());
			assertEquals(FtpErrCode.getCodeMsg("EFS0051"), bean.getFileRetMsg());
		}
		// No file may appear on the server for the refused upload.
		assertTrue(!new File(served, "refused.bin").exists());
	}
}
