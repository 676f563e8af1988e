/*
 * Static helpers for a TCP request/response exchange. writeBylength frames a payload behind a
 * zero-padded decimal length head, and readBylength reads exactly a given number of bytes, so a
 * head of headLen bytes can be read back and parsed as the body length. readContent reads to end
 * of stream with a size cap. createClientSocket opens a tuned connection, close releases a stream
 * pair and its socket, and getServiceId extracts the SvcCd value from an XML message.
 */
package com.renronia.common;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class TCPDataHandler {

	private static Log log = LogFactory.getLog(TCPDataHandler.class);

	/**
	 * Encoding of the ASCII length head; it has no effect on the payload bytes.
	 */
	private static String encoding="UTF-8";

	/**
	 * 定长写
	 *  
	 */
	public static void writeBylength(OutputStream os, byte[] bytes, int headLen)
			throws IOException {
		if (log.isDebugEnabled())
			log
					.debug("Write by length, length of written bytes is "
							+ bytes.length);
		// Head and body are assembled into one buffer so they reach the socket in a single write.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] lengthBytes = null;

		String lenStr = bytes.length + "";
		// Example: 123 payload bytes with headLen 6 gives compLen 3 and head "000123". A 7-digit
		// length with headLen 6 gives -1 and throws before anything is written.
		int compLen = headLen - lenStr.length();
		if (compLen >= 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < compLen; i++) {
				sb.append('0');
			}
			sb.append(lenStr);
			lengthBytes = sb.toString().getBytes(encoding);
		} else {
			throw new IOException("length " + lenStr + " does not fit a " + headLen + "-digit head");
		}
		baos.write(lengthBytes);		
		baos.write(bytes);
		
		baos.flush();
		os.write(baos.toByteArray()); 
		os.flush();
	}

	/**
	 * 定长读
	 *  
	 */
	public static byte[] readBylength(InputStream is, int length)
			throws IOException {
		int count = 0; 
		int offset = 0;
		byte[] retData = new byte[length];
		// 循环读出length个字节 
		while ((count = is.read(retData, offset, length - offset)) != -1) {
			if (log.isDebugEnabled()){
				log.debug("读取字节长度为["+count+"]");
			}
			offset += count;
			if (offset == length) {
				break;
			}
		}
		if (offset < length) {
			// The stream ended before length bytes arrived; the message gives how many came.
			throw new EOFException("read " + offset + " of " + length + " bytes");
		}
		return retData;
	}

	public static Socket createClientSocket(String host, int port,
			int readTimeout, int connTimeout) throws IOException { 
		Socket socket = null;

		socket = new Socket();
		InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);

		// Nagle is off so small frames go out immediately, and linger is off so close returns
		// without waiting. readTimeout becomes SO_TIMEOUT, and a read that exceeds it throws
		// SocketTimeoutException; 0 in either timeout means wait indefinitely.
		socket.setTcpNoDelay(true);
		socket.setReceiveBufferSize(65536);
		socket.setSendBufferSize(65536);
		socket.setSoLinger(false, 0);
		socket.setSoTimeout(readTimeout);
		socket.connect(inetSocketAddress, connTimeout);

		if (log.isDebugEnabled())
			log.debug("Establish socket connection with remote server on "
					+ host + ":" + port);
		return socket;
	}

	/**
	 * 读取返回报文
	 * 
	 * @throws IOException
	 */
	public static byte[] readContent(InputStream is) throws IOException {
		if (log.isDebugEnabled())
			log.debug("开始读取返回报文");
		byte[] retData = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int availableLength = 0;
		int totalLength = 0;
		try {
			// Reads until the peer closes or shuts down its output, since only -1 ends the loop.
			while ((availableLength = is.read(buffer)) != -1) {
				baos.write(buffer, 0, availableLength);
				// Once more than 1024000 bytes arrive, the bytes read so far are dropped and null
				// is returned, so callers must handle null.
				if ((totalLength += availableLength) > 1024000) {
					if (log.isErrorEnabled()){
						log.error("接收的请求长度过长！");
					}
					return null;
				} 
				 
			}
			retData = baos.toByteArray();
		} finally {
			if (baos != null) {
				baos.close();
			}
		}
		if (log.isDebugEnabled()) { 
			log.debug("读取到的返回报文长度为[" + retData.length + "]");
		}
		return retData;
	}

	/**
	 * 释放资源
	 */
	public static void close(InputStream input, OutputStream output, Socket socket){
		// Each resource is closed in its own try, so one failure does not skip the rest.
		if (input != null)
			try {
				input.close();
			} catch (IOException e) { 
				if(log.isErrorEnabled()){
					log.error("Close inputstream failed !");
				}
			}
		if (output != null)
			try {
				output.close();
			} catch (IOException e) { 
				if(log.isErrorEnabled()){
					log.error("Close outputstream failed !");
				}
			}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) { 
				if(log.isErrorEnabled()){
					log.error("Close socket failed !");
				}
			}
		}		
	}

	/**
	 * 从上下文中获取其中的交易代码
	 * 
	 * @param xmlString
	 * @return
	 */
	public static String getServiceId(String xmlString) {
		String serviceId = null;
		if (xmlString != null) {
			try {
				SAXReader reader = new SAXReader();
				// External entities and external DTD loading are turned off, so parsing reads only
				// the given string.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = reader.read(new StringReader(xmlString));
				Element root = doc.getRootElement();
				// The absolute path requires the root element to be Service. A missing node makes
				// getText throw, which the catch turns into a null result, e.g.
				// "<Service><SysHead><SvcCd> 0101 </SvcCd>…" yields "0101".
				Node svcCd = root.selectSingleNode("/Service/SysHead/SvcCd");
				serviceId = svcCd.getText().trim();
			} catch (Exception e) {
				if(log.isErrorEnabled()){
				 log.error("get serviceId faild", e);
				}
			}
			 
		}
		return serviceId;

	}

}
