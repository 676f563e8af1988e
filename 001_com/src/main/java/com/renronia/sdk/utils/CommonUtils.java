/*
 * Static helpers for the SDK: a blank check that also treats the text "null" as blank, an http
 * prefix test, a flattener that turns a simple JSON object into key==value pairs joined by &,
 * secure random digit and integer generators, and a writer that Base64-decodes content into a
 * per-date zip file. The methods share no state, and each random helper makes its own
 * SecureRandom. Failures while saving are rethrown as SdkException with an ErrorCode.
 */
package com.renronia.sdk.utils;

import com.renronia.sdk.exception.ErrorCode;
import com.renronia.sdk.exception.SdkException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public final class CommonUtils{
	private final static String NULL_STRING = "null";
	private final static String EMPTY_STRING = "";
	
	/*  判空方法，对输入String进行null，""字符串判断, 为空为true */
	public static boolean isBlankOrNull(String ... srcs){
		// Only the first argument is checked, and calling with no arguments throws
		// ArrayIndexOutOfBoundsException.
		String src = srcs[0];
		boolean isEmpty = EMPTY_STRING.equals(src);
		// The four-letter text null counts as blank as well as a null reference.
		boolean isNull  = NULL_STRING.equals(src);
		boolean isNull_S = (src==null);
		
		if(isEmpty||isNull||isNull_S){
			return true;
		}
		return false;
	}
	
	/*  根据start判断是否是http协议地址 */
	public static boolean isHttpUrl(String src){
		// A null src throws NullPointerException here.
		if(!(src.startsWith("http") || src.startsWith("https")))
			return false;
		return true;
	}
	
	/*  重新replace目标字符串，用于解析获取其中所有的key，用于生成签名use */
	private static String formatJsonString(String json){
		String formatResultJson = EMPTY_STRING;
		if(isBlankOrNull(json)){ 
			return formatResultJson;
		}
		String replaceColon = ":";
		String replaceColonAfter = "==";
		String replaceComma = ",";
		String replaceCommaAfter = "&";
		String replaceQuotationMark = "\"";
		String replaceQuotationMarkAfter = "";
		String replaceLeftBraces = "\\{";
		String replaceLeftBracesAfter = "";
		String replaceRightBraces = "\\}";
		String replaceRightBracesAfter = "";
		
		// Each pass is a regex replace, which is why the braces are escaped; for example
		// {"a":"1","b":"2"} becomes a==1&b==2, and colons or commas inside values are replaced
		// too.
		formatResultJson = json.replaceAll(replaceColon, replaceColonAfter);
		formatResultJson = formatResultJson.replaceAll(replaceComma, replaceCommaAfter);
		formatResultJson = formatResultJson.replaceAll(replaceQuotationMark, replaceQuotationMarkAfter);
		formatResultJson = formatResultJson.replaceAll(replaceLeftBraces, replaceLeftBracesAfter);
		formatResultJson = formatResultJson.replaceAll(replaceRightBraces, replaceRightBracesAfter);
		
		return formatResultJson;
	}
	
	
	/*  生成随机数字串 */
	public static String generateRandomDigits(int length){
		//参数length未使用，固定生成6位
		String base = "0123456789";
		// Each of the 6 digits is drawn uniformly from 0-9, so leading zeros can occur and the
		// result is always 6 characters long.
		SecureRandom random = new SecureRandom();
    	StringBuffer sb = new StringBuffer();
    	// 指定循环长度
    	for (int i = 0; i < 6; i++) {
    		// 计算得到指定范围内的随机数，即base的index值，
    		int number = random.nextInt(base.length());
    		// 转换为char类型，添加到stringbuffer里
    		sb.append(base.charAt(number));
        }
    	return sb.toString();
    }
	
	/*  生成非负随机整数  */
	private static int nextRandomInt(){
		SecureRandom random = new SecureRandom();
		// The bound is exclusive, so the result lies between 0 and Integer.MAX_VALUE - 1.
		return random.nextInt(Integer.MAX_VALUE);
	}
	
	
	/* 
	将Base64内容解码后保存为对账文件
	*/
	private static void saveStatementFile(String filePath, String content, String txnDate){
		//检证文件夹是否存在，不存在建立
		File filex = new File(filePath);
		// If creating the directories fails, opening the stream below throws and is reported as a
		// save error.
		if (!filex.exists()) {
			filex.mkdirs();
		}
		// Hyphens are dropped, so a txnDate of the form YYYY-MM-DD gives YYYYMMDDStatement.zip.
		txnDate = txnDate.replace("-", "");
	    String statementfileName = txnDate+"Statement"+".zip";
	    FileOutputStream fop = null;
		try{
			File file;
			//CheckFile
			file = new File(filePath+File.separator+statementfileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			// FileOutputStream truncates an existing file, so saving again for the same date
			// overwrites it.
			fop = new FileOutputStream(file);
			ByteArrayInputStream in = new ByteArrayInputStream(CertSignUtil.decodeBase64(content));
			byte[] bytes = new byte[1024];
			int len;
			while((len = in.read(bytes)) != -1){
				fop.write(bytes, 0, len);
			}
			fop.flush();
		}catch (IOException ie){
			// I/O failures map to the file-save code, and any other exception maps to the generic
			// code.
			throw new SdkException(ErrorCode.FILI_SAVAEEXCEPTION);
		}catch (Exception e) {
			throw new SdkException(ErrorCode.EXCEPTION);
		}finally {
			// The stream is closed on both success and failure, and an error while closing is only
			// printed.
			if (fop != null) {
				try {
					fop.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
    //打印一个随机整数
    private static void printRandomInt(){
        SecureRandom random = new SecureRandom();
        System.out.println(random.nextInt(Integer.MAX_VALUE));
    }
}
