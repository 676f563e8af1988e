/*
 * Turns config passwords into Base64 text of 3DES ciphertext and back, using the class constant
 * key; crypto failures become IllegalArgumentException.
 */
package com.renribex.esb.ftp.server.scrt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 配置文件中口令的加解密(3DES，内置密钥，Base64文本)，配置中以"${3DES}"前缀保存
 */
public class ScrtUtil {

	private static final String ALGORITHM = "DESede/ECB/PKCS5Padding";

	private static final byte[] KEY = "RenribexEsbFtpClient3DES".getBytes(StandardCharsets.US_ASCII);

	public static String encryptEsb(String text) {
		// E.g. 5 UTF-8 bytes pad to 8 bytes of ciphertext, which encode as 12 Base64 characters.
		return Base64.getEncoder().encodeToString(doFinal(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decryptEsb(String text) {
		// The text must be bare Base64: a leading "${3DES}" is not Base64, so the decoder throws
		// IllegalArgumentException and callers must strip the prefix first.
		return new String(doFinal(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private static byte[] doFinal(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(mode, new SecretKeySpec(KEY, "DESede"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("3DES加解密失败", e);
		}
	}
}
