/*
 * Downloads a remote file piece by piece through an FtpConnector into a local EsbFile. Either
 * constructor fills the caller's FileMsgBean with credentials and authenticates against the base
 * URL plus "auth". It then points the connector at the base URL plus the server name from the auth
 * reply and opens the local file. doGetFile requests pieces until a reply marks the last one. The
 * bean holds both request fields and reply state, so each reply overwrites fields that the next
 * request reuses.
 */
package com.renribex.esb.ftp.client.https;

import com.renribex.esb.ftp.server.error.FtpErrCode;
import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.file.EsbFile;
import com.renribex.esb.ftp.server.msg.FileMsgBean;
import com.renronia.bean.ConfigBean;
import com.renronia.sdk.RenroNiaSDK;
import com.renronia.sdk.common.SdkConfig;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FtpGet {
	private static final Log log = LogFactory.getLog(FtpGet.class);

	private String remoteFileName = null;

	private String localFileName = null;

	private FtpConnector conn = null;

	private EsbFile file = null;

	private FileMsgBean bean = null;

	/**
	 * Message type 102 is the auth request; readHead writes the result, including the auth flags
	 * and server name, back into the same bean. close(false) closes only the connection, since the
	 * local file is not open yet.
	 */
	private FileMsgBean doAuth() throws FtpException {

		if (log.isInfoEnabled()) {
			log.info("\u5f00\u59cb\u8fdb\u884c\u8ba4\u8bc1.");
		}

		bean.setFileMsgFlag("102");
		InputStream in = conn.writeHead(bean);
		conn.readHead(bean, in);

		if (log.isInfoEnabled()) {
			log.info("\u7528\u6237\u8ba4\u8bc1\u7ed3\u675f.");
		}

		close(false);

		return bean;
	}

	/**
	 * Authenticates with the app id and token of the SDK, then opens the local file for writing.
	 */
	public FtpGet(String remoteFile, String localFile, boolean scrtFlag,
			String key, String privateAuth, FileMsgBean bean)
			throws FtpException {
		// A null or empty key falls back to the COMMON client configuration.
		if (key == null || "".equals(key))
			key = "COMMON";
		
		remoteFileName = remoteFile;
		localFileName = localFile;
		this.bean = bean;
		bean.setFileName(remoteFileName);
		bean.setUid(FtpClientConfigSet.getInstanceof().getConfig(key).getUid());
		bean.setPasswd(FtpClientConfigSet.getInstanceof().getConfig(key).getPasswd());
		bean.setScrtFlag(scrtFlag);
		bean.setPrivateAuth(privateAuth);

		// Both the SDK app ID and the access token must be present before any request is sent;
		// otherwise EFS0053.
		if (RenroNiaSDK.getInstance().getAppID() == null || RenroNiaSDK.getInstance().getAppAccessToken() == null) {
			log.error("\u7528\u6237id\u6216\u8005token\u4e3a\u7a7a!");
			bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0053"));
			throw new FtpException("EFS0053");
		} else {
			bean.setAppID(RenroNiaSDK.getInstance().getAppID());
			bean.setToken(RenroNiaSDK.getInstance().getAppAccessToken());

			conn = FtpClientConfigSet.getInstanceof().getConnector(key);
			String url = conn.getUrlStr();
			// setUrlStr also drops the connector's cached HTTP connection, so the auth request
			// goes to the new URL.
			conn.setUrlStr(url + "auth");
			
			doAuth();
			
			// The service URL is set before the auth result is checked, so it changes even when
			// authentication fails.
			conn.setUrlStr(url + bean.getServerName());
			
			// Both the user check and the token check must pass; they fail as EFS0051 and EFS0052
			// respectively.
			if (bean.isAuthFlag()) {
				if (log.isInfoEnabled()) {
					log.info("\u7528\u6237\u8ba4\u8bc1\u6210\u529f!");
				}

				if (bean.isAuthTokenFlag()) {
					if (log.isInfoEnabled()) {
						log.info("token\u8ba4\u8bc1\u6210\u529f!");
					}
				} else {
					log.error("token\u8ba4\u8bc1\u5931\u8d25!");
					bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0052"));
					throw new FtpException("EFS0052");
				}
			} else {
				log.error("\u7528\u6237\u8ba4\u8bc1\u5931\u8d25!");
				bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0051"));
				throw new FtpException("EFS0051");
			}
		}
		// The local file is opened only after authentication succeeds, so a failed login leaves no
		// file open.
		file = new EsbFile(localFileName, 2);
		file.openForWrite();
	}
	
	public FtpGet(String remoteFile, String localFile, boolean scrtFlag,
			String key, String privateAuth, FileMsgBean bean, String workId)
			throws FtpException {
		// Credentials come from the app configuration for this work id instead of the SDK
		// singleton; an unknown work id fails with EFS0054 before the bean is touched.
		ConfigBean configBean = SdkConfig.appConfigs.get(workId);
		if (configBean == null) {
			bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0054"));
			throw new FtpException("EFS0054");
		}
		
		if (key == null || "".equals(key))
			key = "COMMON";
		
		remoteFileName = remoteFile;
		localFileName = localFile;
		this.bean = bean;
		bean.setFileName(remoteFileName);
		bean.setUid(FtpClientConfigSet.getInstanceof().getConfig(key).getUid());
		bean.setPasswd(FtpClientConfigSet.getInstanceof().getConfig(key).getPasswd());
		bean.setScrtFlag(scrtFlag);
		bean.setPrivateAuth(privateAuth);
		
		if (configBean.getAppid() == null || configBean.getAppAccessToken() == null) {
			log.error("\u7528\u6237id\u6216\u8005token\u4e3a\u7a7a!");
			bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0053"));
			throw new FtpException("EFS0053");
		} else {
			bean.setAppID(configBean.getAppid());
			bean.setToken(configBean.getAppAccessToken());

			conn = FtpClientConfigSet.getInstanceof().getConnector(key);
			String url = conn.getUrlStr();
			conn.setUrlStr(url + "auth");
			
			doAuth();
			
			conn.setUrlStr(url + bean.getServerName());
			if (bean.isAuthFlag()) {
				if (log.isInfoEnabled()) {
					log.info("\u7528\u6237\u8ba4\u8bc1\u6210\u529f!");
				}

				if (bean.isAuthTokenFlag()) {
					if (log.isInfoEnabled()) {
						log.info("token\u8ba4\u8bc1\u6210\u529f!");
					}
				} else {
					log.error("token\u8ba4\u8bc1\u5931\u8d25!");
					bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0052"));
					throw new FtpException("EFS0052");
				}
			} else {
				log.error("\u7528\u6237\u8ba4\u8bc1\u5931\u8d25!");
				bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0051"));
				throw new FtpException("EFS0051");
			}
		}
		file = new EsbFile(localFileName, 2);
		file.openForWrite();
	}

	public boolean doGetFile()
			throws FtpException {
		try {
			if (log.isInfoEnabled()) {
				log.info(new StringBuilder("\u5f00\u59cb\u4e0b\u8f7d\u6587\u4ef6").append(bean.getFileName())
						.toString());
			}
			
			/*
			 * \u53d1\u9001\u8bf7\u6c42\u62a5\u6587
			 */
			bean.setFileIndex(0);

			// Each round sends a type 202 request with the next piece index, starting at 1, and
			// reads header and content from the same reply stream.
			do {
				bean.setFileMsgFlag("202");
				bean.addFileIndex();
				InputStream in = conn.writeHead(bean);

				conn.readHead(bean, in);

				// Only a reply whose header sets the flag to 000000 continues; any other flag,
				// including the 206 or 207 that readHead sets, is thrown as the error code.
				if (!"000000".equals(bean.getFileMsgFlag())) {
					throw new FtpException(bean.getFileMsgFlag());
				}

				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("\u4e0b\u8f7d\u6587\u4ef6[").append(bean.getFileName()).append("]").append("\u7b2c[")
							.append(bean.getFileIndex()).append("]\u5206\u7247\u6210\u529f").toString());
				}

				// Content must be read after the header, since both come from the same stream in
				// order.
				conn.readCont(bean, in);
				file.write(bean);

				if (bean.isLastPiece()) {
					break;
				}
			} while (true);
			
			// finish receives the MD5 carried by the last reply header.
			file.finish(bean.getMd5());
			
			if (log.isInfoEnabled()) {
				log.info("\u6587\u4ef6\u4e0b\u8f7d\u7ed3\u675f");
			}

			close(true);
		} catch (Exception e) {
			// An FtpException keeps its code and any other failure becomes EFS0014; the finally
			// block closes the connection and file on every path.
			if (e instanceof FtpException) {
				throw (FtpException) e;
			}

			if (log.isErrorEnabled()) {
				log.error("\u6587\u4ef6\u4e0b\u8f7d\u9519\u8bef", e);
			}

			throw new FtpException("EFS0014");
		} finally {
			close(true);
		}
		
		return true;
	}

	/**
	 * Close failures of the connection or file are logged at info level and not rethrown;
	 * closeFile false keeps the file open.
	 */
	public void close(boolean closeFile) {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
				if (log.isInfoEnabled())
					log.info(new StringBuilder("\u8fde\u63a5\u5173\u95ed\u5f02\u5e38:").append(e).toString());
			}
		}

		if (file != null && closeFile) {
			try {
				file.close();
			} catch (FtpException e) {
				if (log.isInfoEnabled())
					log.info(new StringBuilder("\u6587\u4ef6\u5173\u95ed\u5f02\u5e38:").append(e).toString());
			}
		}
	}
}
