/*
 * Stand-in for the ESB file server that FtpPut/FtpGet call at config.properties `url`: a Jetty 9.4 servlet on 127.0.0.1 at /ftp/*
 * that runs the part's own server-side com.renribex.esb.ftp.server.http.FtpConnector and the common EsbFile over a folder.
 * POST /ftp/auth: flag 101 (upload) / 102 (download); checks uid/passwd (AuthFlag) and the app token (AuthTokenFlag:
 * equal to the token the given source holds for the AppID); answers ServerName
 * "file", PieceNum (bytes per piece), a DesKey when ScrtFlag, and for an upload whose <name>.part is already in the folder
 * ContinueFlag/StartPiece = whole pieces held, so the client resumes from there.
 * POST /ftp/file: flag 201 stores a piece (DES-decrypted when ScrtFlag) and on the last one checks the MD5 and renames
 * <name>.part to <name>; flag 202 answers the next piece of <name> (DES-encrypted when ScrtFlag), the MD5 with the last.
 * A flag the path does not serve is answered 404. stopUploadAfter(n) makes the next upload be stopped by the server
 * (flag 207) once n pieces are stored, as a dropped transfer.
 */
package com.renronia.stubs.fileserver;

import com.renribex.esb.ftp.server.error.FtpErrCode;
import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.file.EsbFile;
import com.renribex.esb.ftp.server.http.FtpConnector;
import com.renribex.esb.ftp.server.msg.FileMsgBean;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class FileServerStub {

	/** bytes per piece */
	public static final int PIECE_SIZE = 4096;

	private final File folder;

	private final String uid;

	private final String passwd;

	private final Function<String, String> tokens;

	private final Map<String, Transfer> transfers = new ConcurrentHashMap<String, Transfer>();

	private final SecureRandom random = new SecureRandom();

	private volatile int stopUploadAfter = -1;

	private Server server;

	private static class Transfer {
		String token;
		boolean upload;
		File part;
		EsbFile file;
	}

	private FileServerStub(File folder, String uid, String passwd, Function<String, String> tokens) {
		this.folder = folder;
		this.uid = uid;
		this.passwd = passwd;
		this.tokens = tokens;
	}

	/**
	 * @param tokens app id -> the token issued to it (e.g. GatewayStub::issuedToken)
	 */
	public static FileServerStub start(int port, File folder, String uid, String passwd,
			Function<String, String> tokens) throws Exception {
		FileServerStub stub = new FileServerStub(folder, uid, passwd, tokens);
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addServlet(new ServletHolder(stub.new FtpServlet()), "/ftp/*");
		server.setHandler(context);
		server.start();
		stub.server = server;
		return stub;
	}

	public void stopUploadAfter(int pieces) {
		stopUploadAfter = pieces;
	}

	public void stop() throws Exception {
		server.stop();
		for (Transfer t : transfers.values()) {
			if (t.file != null) {
				t.file.close();
			}
		}
		transfers.clear();
	}

	private class FtpServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			FileMsgBean bean = new FileMsgBean();
			try {
				FtpConnector conn = new FtpConnector(req, resp);
				conn.readHead(bean);
				String flag = bean.getFileMsgFlag();
				String path = req.getPathInfo();
				if ("/auth".equals(path) && ("101".equals(flag) || "102".equals(flag))) {
					auth(conn, bean);
				} else if ("/file".equals(path) && "201".equals(flag)) {
					putPiece(conn, bean);
				} else if ("/file".equals(path) && "202".equals(flag)) {
					getPiece(conn, bean);
				} else {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND, "flag " + flag + " not served at " + path);
				}
			} catch (FtpException e) {
				Transfer t = transfers.remove(String.valueOf(bean.getFileName()));
				if (t != null && t.file != null) {
					try {
						t.file.close();
					} catch (FtpException ignored) {
					}
				}
				bean.setFileMsgFlag(e.getMessage());
				bean.setFileRetMsg(FtpErrCode.getCodeMsg(e.getMessage()));
				bean.setPasswd(null);
				try {
					new FtpConnector(req, resp).writeHead(bean);
				} catch (FtpException e2) {
					throw new IOException(e2);
				}
			}
		}

		private void auth(FtpConnector conn, FileMsgBean bean) throws FtpException {
			boolean userOk = uid.equals(bean.getUid()) && passwd.equals(bean.getPasswd());
			String token = bean.getToken();
			boolean tokenOk = token != null && token.equals(tokens.apply(bean.getAppID()));
			bean.setAuthFlag(userOk);
			bean.setAuthTokenFlag(userOk && tokenOk);
			bean.setPasswd(null);
			if (!userOk || !tokenOk) {
				String code = userOk ? "EFS0052" : "EFS0051";
				bean.setFileMsgFlag(code);
				bean.setFileRetMsg(FtpErrCode.getCodeMsg(code));
				conn.writeHead(bean);
				return;
			}
			Transfer t = new Transfer();
			t.token = token;
			t.upload = "101".equals(bean.getFileMsgFlag());
			bean.setServerName("file");
			bean.setPieceNum(PIECE_SIZE);
			if (bean.isScrtFlag()) {
				bean.setDesKey(Long.toHexString(random.nextLong() | Long.MIN_VALUE).substring(0, 8));
			}
			if (t.upload) {
				t.part = new File(folder, bean.getFileName() + ".part");
				int start = (int) (t.part.length() / PIECE_SIZE);
				t.file = new EsbFile(t.part.getPath(), 2);
				if (start > 0) {
					t.file.openForRead(0);
					for (int i = 0; i < start; i++) {
						t.file.fillMd5(bean);
					}
				}
				t.file.openForWrite();
				bean.setContinueFlag(start > 0);
				bean.setStartPiece(start);
			}
			Transfer old = transfers.put(bean.getFileName(), t);
			if (old != null && old.file != null) {
				old.file.close();
			}
			bean.setFileMsgFlag("000000");
			conn.writeHead(bean);
		}

		private Transfer transfer(FileMsgBean bean, boolean upload) throws FtpException {
			Transfer t = transfers.get(String.valueOf(bean.getFileName()));
			if (t == null || t.upload != upload || !t.token.equals(bean.getToken())) {
				throw new FtpException("EFS0052");
			}
			return t;
		}

		private void putPiece(FtpConnector conn, FileMsgBean bean) throws FtpException {
			Transfer t = transfer(bean, true);
			bean.setPasswd(null);
			if (stopUploadAfter >= 0 && bean.getFileIndex() > stopUploadAfter) {
				stopUploadAfter = -1;
				t.file.close();
				transfers.remove(bean.getFileName());
				bean.setFileMsgFlag("207");
				bean.setFileRetMsg(FtpErrCode.getCodeMsg("207"));
				conn.writeHead(bean, true);
				return;
			}
			conn.readCont(bean);
			t.file.write(bean);
			if (bean.isLastPiece()) {
				transfers.remove(bean.getFileName());
				try {
					t.file.finish(bean.getMd5());
				} finally {
					t.file.close();
				}
				File target = new File(folder, bean.getFileName());
				target.delete();
				if (!t.part.renameTo(target)) {
					throw new FtpException("EFS0014");
				}
			}
			bean.setFileMsgFlag("000000");
			conn.writeHead(bean);
		}

		private void getPiece(FtpConnector conn, FileMsgBean bean) throws FtpException {
			Transfer t = transfer(bean, false);
			bean.setPasswd(null);
			if (t.file == null) {
				t.file = new EsbFile(new File(folder, bean.getFileName()).getPath(), 2);
				t.file.openForRead(0);
			}
			bean.setPieceNum(PIECE_SIZE);
			t.file.read(bean);
			if (bean.isLastPiece()) {
				transfers.remove(bean.getFileName());
				t.file.close();
			}
			bean.setFileMsgFlag("000000");
			conn.writeCont(bean, false);
		}
	}
}
