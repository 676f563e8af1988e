/*
 * Encrypts and decrypts byte arrays with single DES, building a new Cipher on each call; any
 * crypto failure is rethrown as FtpException with code EFS0017.
 */
package com.renribex.esb.ftp.server.scrt;

import com.renribex.esb.ftp.server.error.FtpException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 文件内容的DES加解密(DES/ECB/PKCS5Padding)，密钥为报文头中desKey的前8个字节
 */
public class Des {

	private static final String ALGORITHM = "DES/ECB/PKCS5Padding";

	public static byte[] encryptDES(byte[] data, String key) throws FtpException {
		return doFinal(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decryptDES(byte[] data, String key) throws FtpException {
		return doFinal(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] doFinal(int mode, byte[] data, String key) throws FtpException {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(mode, SecretKeyFactory.getInstance("DES")
					.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new FtpException("EFS0017", e);
		}
	}
}
