/*
 * Static helpers that move data between text and byte forms: hex strings, big-endian and
 * zero-padded decimal length fields, 8-bit binary strings, padded strings, and Base64 in a chosen
 * charset. The hex helpers pair up, so hexStrToByte and bytesToHexString undo each other for an
 * even-length hex string, and byteToBinaryStr and binaryStrToByte do the same for whole bytes. The
 * class holds no state apart from a shared logger, so the methods can be called in any order.
 */
package com.renribex.esb.ftp.global;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Base64;

/**
 * 数据处理工具类
 * 
 */

public class DataTools {

 	/**
 	 * Shared by every method that logs; printToHexString checks its debug level before building
 	 * any text.
 	 */
 	private static Log log = LogFactory.getLog(DataTools.class);

	/***************************************************************************
	 * 将字符串转为16进制字符串
	 * 
	 * @param str
	 * @return
	 **************************************************************************/
	public static String str2Hex(String str) {
		String retStr = "";
		for (int i = 0; i < str.length(); i++) {
			int ch = str.charAt(i);
			// Each char is written as its UTF-16 code value with no separator, padded only up to
			// two digits, so 'A' (65) becomes "41".
			String hex = Integer.toHexString(ch);
			while (hex.length() < 2) {
				hex = "0" + hex;
			}
			retStr += hex;
		}
		return retStr;
	}

	/***************************************************************************
	 * 将字节数组按UTF-8解码为字符串
	 **************************************************************************/
	public static String hex2Str(byte[] data) {

		// The bytes go to lowercase hex and are parsed back two digits at a time, which rebuilds
		// the same bytes before they are decoded as UTF-8.
		String str = bytesToHexString(data);
		byte[] baKeyword = new byte[str.length() / 2];
		for (int i = 0; i < baKeyword.length; i++) {
			try {
				baKeyword[i] = (byte) (0xff & Integer.parseInt(str.substring(
						i * 2, i * 2 + 2), 16));
			} catch (Exception e) {
				log.error("", e);
			}
		}
		try {
			// If the charset lookup throws, str is still the hex text from the first step, so that
			// is what gets returned.
			str = new String(baKeyword, "utf-8");// 使用UTF-8字符集转换为由字节组成的字符串
		} catch (Exception e1) {
		}
		return str;
	}


	/***************************************************************************
	 * 打印二进制数据(以16进制的方式打印) 前缀为title
	 * 
	 * @param title
	 *            前缀
	 * @param byteArray
	 *            需要转换的字节数组
	 **************************************************************************/
	public static void printToHexString(String title, byte[] byteArray) {
		// The dump text is only built when debug logging is on, so calls cost little otherwise.
		if (log.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append(title + "的16进制值为[\n");
			bytesToHexString(sb, byteArray);
			sb.append("]");
			log.debug(sb.toString());
		}
	}

	/***************************************************************************
	 * 将字节转为16进制字符串
	 * 
	 * @param sb
	 * @param byteArray
	 **************************************************************************/
	private static void bytesToHexString(StringBuffer sb, byte[] byteArray) {
		for (int i = 0; i < byteArray.length; i++) {
			// Masking with 0xff stops sign extension, so byte -1 prints as "ff" rather than
			// "ffffffff".
			String b = Integer.toHexString(byteArray[i]&0xff);
			while (b.length() < 2) {
				b = "0" + b;
			}
			sb.append(b + " ");
			// A line break follows every 20th byte, so a dump shows 20 space-separated pairs per
			// line.
			if ((i + 1) % 20 == 0) {
				sb.append("\n");
			}
		}
	}

	/***************************************************************************
	 * 字节转为16进制字符串
	 * 
	 * @param byteArray
	 *            原有的字节
	 * @return 返回的16进制字符串
	 **************************************************************************/
	public static String bytesToHexString(byte[] byteArray) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			String b = Integer.toHexString(byteArray[i]&0xff);
			while (b.length() < 2) {
				b = "0" + b;
			}
			sb.append(b);
		}
		return sb.toString();
	}

	/***************************************************************************
	 * 16进制字符串转为一般的字节
	 * 
	 * @param str
	 *            16进制字符串
	 * @return 一般的字节
	 **************************************************************************/
	public static byte[] hexStrToByte(String str) {
		String value = null;
		// The input must have even length; with odd length the last substring call reads past the
		// end and throws.
		byte[] retByte = new byte[str.length() / 2];
		for (int i = 0; i < str.length(); i += 2) {
			value = str.substring(i, i + 2);
			// Parsing gives 0..255 and the cast wraps the top half, so "ff" gives 255, stored as
			// -1. Either letter case is accepted.
			retByte[i / 2] = (byte) Integer.parseInt(value, 16);
		}
		return retByte;
	}

	/***************************************************************************
	 * int型数值转为len个字节的数组(高位在前)
	 * 
	 * @param len
	 *            字节数组长度
	 * @param num
	 *            需要转换的数值
	 * @return 字节数组
	 **************************************************************************/
	public static byte[] getLength(int len, int num) {
		byte[] lengthBuf = new byte[len];
		for (int i = 0; i < len; i++) {
			// Big-endian: the first byte takes the highest shifted bits, so len=2, num=300 gives
			// {0x01, 0x2C}.
			lengthBuf[i] = (byte) (num >>> (((len - i - 1) * 8)) & 0xFF);
		}
		return lengthBuf;
	}

	/***************************************************************************
	 * 收到的字节转为int型
	 * 
	 * @param begin
	 *            从第begin+1位开始
	 * @param head
	 *            byte数组
	 * @return int型的返回值
	 **************************************************************************/
	public static int getLength(int begin, byte[] head) {
		int retLen = 0;
		// Bytes from begin through the end of the array are read, each weighted by its distance
		// from the end, so head={0x00,0x01,0x2C} with begin=1 gives 256+44=300.
		for (int i = begin, length = head.length; i < length; i++) {
			retLen += (head[i]&0xff) << ((length - i - 1) * 8);
		}
		return retLen;
	}

	/***********************************************************************************************************************************************************************************************************************************************************************************************************************
	 * 长度转为byte数组
	 * 
	 * @param len
	 * @param length
	 * @return
	 **********************************************************************************************************************************************************************************************************************************************************************************************************************/
	public static byte[] getASCIILength(int len, int length, String encoding) {
		byte[] retLen = null;
		String lenStr = length + "";
		// The decimal text is padded on the left but never cut, so len=4, length=12 gives "0012",
		// while length=12345 stays five digits.
		while (lenStr.length() < len) {
			lenStr = "0" + lenStr;
		}
		try {
			// If the encoding name is not supported, the exception is ignored and null is
			// returned.
			retLen = lenStr.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
		}
		return retLen;
	}

	/**************************************************************************************************************************************************************************************************************************************************************************************
	 * 将字节数组转成二进制字符串(每个字节8位)
	 * 
	 * @param value
	 *            二进制数值
	 * @return
	 **************************************************************************/
	public static String byteToBinaryStr(byte[] value) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < value.length; i++) {

			// 字节转成二进制字符串，不足8位补零
			String tmp = Integer.toBinaryString((value[i]&0xff));
			// toBinaryString gives digits such as "101" for 5. Parsing those digits as a decimal
			// int and then zero-padding gives "00000101". The largest case, "11111111", still fits
			// in an int.
			tmp = fillZero(Integer.parseInt(tmp), 8);

			sb.append(tmp);
		}

		return sb.toString();
	}

	/**************************************************************************************************************************************************************************************************************************************************************************************
	 * 将strValue语句转成对应的二进制数组
	 * 
	 * @param strValue
	 *            二进制命令
	 * @return
	 **************************************************************************/
	public static byte[] binaryStrToByte(String strValue) {
		byte[] byteArray = new byte[strValue.length() / 8];
		int index = 0;

		// Only whole 8-character groups are read; any characters left after the last full group
		// are ignored.
		for (int i = 0; i < strValue.length() / 8; i++) {

			String tempstr1 = strValue.substring(8 * i, 8 * (i + 1));
			int value = 0;
			for (int j = 0; j < 8; j++) {
				String tempstr2 = tempstr1.substring(j, j + 1);
				// Weights run from 128 down to 1, so the left character is the high bit.
				// "00000101" gives 5.
				double power = Math.pow(2d, 7 - j);
				int
				weight = (int) power;
				int bit = Integer.parseInt(tempstr2);
				value += bit * weight;
			}
			// Values of 128 and above wrap, so "11111111" (255) becomes byte -1.
			byte octet = new Integer(value).byteValue();
			byteArray[index] = octet;
			index++;
		}
		return byteArray;
	}

	/***************************************************************************
	 * 在后面用fillChar补齐到指定长度并返回
	 * 
	 * @param str
	 *            原有字符串
	 * @param length
	 *            补齐到的长度
	 * @param fillChar
	 *            填充字符
	 * @return 补齐后的新字符串
	 **************************************************************************/
	public static String fillChar(String str, int length, String fillChar) {
		StringBuilder strZero = new StringBuilder(str);
		// The whole fillChar string is added on each pass, so a fill longer than one char can go
		// past length. A str already at or over length comes back as it was.
		while (strZero.length() < length) {
			strZero.append(fillChar);
		}
		return strZero.toString();
	}

	/***************************************************************************
	 * 在前面补零并返回
	 * 
	 * @param iCurrent
	 *            原有数值
	 * @param length
	 *            补零到的长度
	 * @return 补零后的新字符串
	 **************************************************************************/
	public static String fillZero(int iCurrent, int length) {
		String strTmp = Integer.toString(iCurrent);
		int iLen = strTmp.length();
		StringBuilder strZero = new StringBuilder();
		// No zeros are added when the number already has length digits or more, so fillZero(7,3)
		// gives "007" and fillZero(1234,3) gives "1234".
		for (int i = iLen; i < length; i++) {
			strZero.append("0");
		}
		strZero.append(strTmp);
		return strZero.toString();
	}

	public static String encode(String str,String encoding) {
		try {
			Base64.Encoder encoder = Base64.getEncoder(); 
			// Uses the standard Base64 alphabet. Any newline is stripped, so the result is a
			// single line.
			return encoder.encodeToString(str.getBytes(encoding)).replaceAll("\n", "");
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error("encode转码失败,str=["+str+"]" + " encoding=["+encoding+"]", e);
			}
		}
		// Reached only when the charset is not supported; callers get null, not an exception.
		return null;
	}

	public static String decode(String str,String encoding) {
		// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks, so
		// wrapped input is accepted. Malformed Base64 still throws IllegalArgumentException, which
		// is not caught here.
		Base64.Decoder decoder = Base64.getMimeDecoder();
		try {
			return new String(decoder.decode(str),encoding);
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error("decoder转码失败,str=["+str+"]" + " encoding=["+encoding+"]",e);
			}
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("decoder转码失败,str=["+str+"]" + " encoding=["+encoding+"]",e);
			}
		}
		// Returned when the charset name is not supported.
		return null;
	}

	 
	/**
	 * Demo: turns a hex string into bytes and back, then sends Chinese text through encode and
	 * decode with GB18030 and prints both results.
	 */
	public static void main(String[] args) { 
		String str = "9962FCDA6C5A83C2";

		byte[] req = DataTools.hexStrToByte(str); // 16进制

		str = bytesToHexString(req);
		
		str =DataTools.encode("茫茫人海终于赶上眼前遇见的没法想茫茫人海终于赶上眼前遇见的没法想法想法想法想法想","GB18030");
		System.out.println(str);
		str =DataTools.decode(str,"GB18030");
		System.out.println(str);
	}

 }
