package com.renronia.container.util.common;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SysUtil {
	
	/*
	 * 大端字节序的4字节数组转换为int
	 */
	private static int bytesToInt(byte[] b)  {
	    int iOutcome = 0;

	    byte byLoop;

	    for (int i = 0; i < 4; i++)    {
	        byLoop = b[i];
	        int sft = (3 - i) * 8; // 由高位到低位
	        
	        // Big-endian with at least 4 bytes: {0x00,0x00,0x01,0x02} gives 258.
	        iOutcome += (byLoop & 0xFF) << sft;
	    }

	    return iOutcome;
	}
	
	/*
	 * int转换为大端字节序的4字节数组
	 */
	private static byte[] intToBytes( int iSource ) {
	     byte[] b = new byte[4];
	     // After the byte cast, >>> and >> give the same byte; 258 gives {0,0,1,2}.
	     b[0] = (byte) (iSource >>> 24); // 最大字节
	     b[1] = (byte) (iSource >> 16);
	     b[2] = (byte) (iSource >> 8);
	     b[3] = (byte) iSource ; // 最小字节
	     return b;
	}
	
/* method to get current process id (pid)
 * 方法描述：
 * 		RuntimeMXBean的名称格式为：pid@hostname，从中取出pid；无法解析时返回空串
 */ 
	private static String getProcessId() {
		// the returned string might be in format [pid]@[hostname]
		String pid = ManagementFactory.getRuntimeMXBean().getName();
		// Splitting on "@" turns "1234@host" into "1234".
		if (pid != null && pid.indexOf("@") != -1)
			pid = pid.split("@")[0];
		else
			pid = "";
		return pid;
	}
	
/* method to get the IP of local (or the host) machine
 */
	private static String getLocalHostAddress() {
		try {
            return InetAddress.getLocalHost().getHostAddress();
		} 
		catch (UnknownHostException e) {
			e.printStackTrace();
			// Empty string instead of an exception when the host cannot be resolved.
			return "";
		}
	}

/* 
 * method to digest the source bytes with a specified algorithm
 * eg java.security.MessageDigest MD5 algorithm, and return it as a hex string
 */
	private static String digestToHex(byte[] source, String algorithm, int buffer)
					throws NoSuchAlgorithmException {
	
		MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
		messageDigest.reset();
		messageDigest.update(source);

		byte[] byteArray = messageDigest.digest();

		// buffer only sets the initial capacity.
		StringBuilder buf = new StringBuilder(buffer);
		for (int i = 0; i < byteArray.length; i++) {
			String bitStr = Integer.toHexString(0xFF & byteArray[i]);
			if (bitStr.length() == 1) {
				// Pads to two hex digits per byte, e.g. 0x0A gives "0a", so the string length is
				// always twice the digest length.
				buf.append("0");
			}
			buf.append(bitStr);
		}
		
        return buf.toString();
	}
	
/* prints the IP of the local machine
 */
	private static void printLocalHostAddress() throws Exception {
        InetAddress addr = InetAddress.getLocalHost();
        System.out.println(addr.getHostAddress());
    }
}
