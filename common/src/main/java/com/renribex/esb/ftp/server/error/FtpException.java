/*
 * Carries an FtpErrCode key as its message, so getMessage() can be passed straight to
 * FtpErrCode.getCodeMsg.
 */
package com.renribex.esb.ftp.server.error;

/**
 * 文件传输异常，消息为错误码(见FtpErrCode)
 */
public class FtpException extends Exception {

	private static final long serialVersionUID = 1L;

	public FtpException(String code) {
		super(code);
	}

	public FtpException(String code, Throwable cause) {
		super(code, cause);
	}
}
