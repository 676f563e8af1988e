/*
 * Static helpers for the SDK: a null-or-empty check, a URL-prefix check, a JSON-to-form string
 * rewrite, six-digit random codes, and writing a Base64 payload to a statement zip file. The
 * methods share no state, and each one that needs randomness builds its own Random.
 */
package com.renronia.sdk.utils;

import com.renronia.sdk.exception.ErrorCode;
import com.renronia.sdk.exception.SdkException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public final class CommonUtils {

	private static final String NULL_STRING = "null";
	private static final String EMPTY_STRING = "";

	/**
	 * Only the first argument is examined, and the literal text "null" counts as empty; a call
	 * with no arguments throws ArrayIndexOutOfBoundsException.
	 */
	public static boolean isNullOrEmpty(String... srcs) {
		if (EMPTY_STRING.equals(srcs[0]) || NULL_STRING.equals(srcs[0])
				|| srcs[0] == null) {
			return true;
		}
		return false;
	}

	public static boolean isHttpUrl(String src) {
		// Any value beginning with http matches, and that includes https.
		if(src.startsWith("http") || src.startsWith("https")){
			return true;
		}
		return false;
	}

	private static String jsonToFormString(String json) {
		if(!isNullOrEmpty(json)){
			// Example: {"a":"1","b":"2"} becomes a==1&b==2, since each colon becomes ==, each
			// comma becomes &, and quotes and braces are removed.
			return json.replaceAll(":", "==").replaceAll(",", "&").replaceAll("\"", "").replaceAll("\\{", "").replaceAll("\\}", "");
		}
		return EMPTY_STRING;
	}
	
	/**
	 * 问题：随机数生成方式可能产生随机数相同的随机数
	 * 数字随机数生成，固定生成6位
	 * @param length  未使用
	 */
	public static String generateRandomCode(int length){
		Random rand = new Random();
		String base = "012345678917219219201177112919013737312109128173361631281190281"; 
		StringBuffer sb = new StringBuffer();
		// Each of the six characters is picked by a uniform random index into base, so the result
		// is always six characters whatever length is passed.
		for(int i = 0;i<6;i++){
			int number = rand.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();
	} 
	
	/**
	 * 求随机数方法
	 */
	private static int  randomNonNegativeInt() {

		// Generate a random number, and make sure it's non-negative
		Random rand = new Random();
		// The bound is exclusive, so results run from 0 to Integer.MAX_VALUE - 1.
		return rand.nextInt(Integer.MAX_VALUE);
	}
	/**
	 * 保存文件
	 */
	private static void saveStatementZip(String filePath, String fileContent, String stmtDate) {

		File parent = new File(filePath);
		if (!parent.exists()) {
			parent.mkdirs();
		}
		// Hyphens are stripped from stmtDate before Statement.zip is appended, and
		// FileOutputStream truncates any existing file of that name.
		String fileName = stmtDate.replace("-", "") + "Statement.zip";
		FileOutputStream stream = null;
		try {
			File file = new File(filePath + File.separator + fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			stream = new FileOutputStream(file);
			ByteArrayInputStream buffer = new ByteArrayInputStream(
					CertSignUtil.decodeBase64(fileContent));
			int len = 0;
			byte[] byt = new byte[1024];
			
			// Copies the decoded bytes in 1024-byte chunks until read returns -1.
			while ((len = buffer.read(byt)) != -1) {
				stream.write(byt, 0, len);
			}
			stream.flush();
		} catch (IOException e) {
			// IO failures map to FILI_SAVAEEXCEPTION, and any other exception maps to EXCEPTION.
			throw new SdkException(ErrorCode.FILI_SAVAEEXCEPTION);
		} catch (Exception e) {
			throw new SdkException(ErrorCode.EXCEPTION);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void printRandomInt() {
		Random rand = new Random();   
	    int  NonNegativeInt  = rand.nextInt(Integer.MAX_VALUE);   
        System.out.println(NonNegativeInt);  
	}

}
