/*
 * Frames file messages as length-prefixed binary, posts them over HTTP and parses the reply
 * stream. A request is a header frame (the bean's header XML in GBK), optionally followed by a
 * content frame. send wraps the bytes in a pooled context and hands them to a copy of the
 * registered HTTP connector pointed at urlStr. Replies are read with readHead and then readCont on
 * the same stream, both filling the same FileMsgBean. The copied connector is cached in connect
 * and rebuilt after setUrlStr, so a URL change takes effect on the next send.
 */
package com.renribex.esb.ftp.client.https;

import com.renribex.esb.ftp.server.error.FtpErrCode;
import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.msg.FileMsgBean;
import com.renribex.esb.ftp.global.DataTools;
import com.renribex.esb.ftp.server.scrt.Des;
import com.renronia.container.core.sclite.IBaseContext;
import com.renronia.container.protocol.ProtocolException;
import com.renronia.container.protocol.IConnector;
import com.renronia.container.protocol.config.ProtocolManage;
import com.renronia.container.protocol.http.AdvancedParams;
import com.renronia.container.protocol.http.HTTPBaseConfig;
import com.renronia.container.protocol.http.HTTPProtocolConfig;
import com.renronia.container.protocol.http.SecurityConfig;
import com.renronia.container.sclite.ContextPool;
import com.renronia.container.sclite.ScliteFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;

public class FtpConnector {
	private static final Log log = LogFactory.getLog(FtpConnector.class);

	private static final String DETECT = "DETE";

	private static final String RUN = "RUNNING";

	private static final String STOP = "STOP";

	private static int timeOut = 300000;
	
	/**
	 * Width in bytes of each length prefix written before a header or content frame.
	 */
	private int messLen = 4;
	
	private String urlStr;
	
	/**
	 * Last XML or EBCDIC header text decoded by readHead; each call that takes that branch
	 * overwrites it.
	 */
	String headStr = null;
	
    /**
     * Shared by all instances; guards the lazy build of connect in send.
     */
    private static Object lock = new Object();
	
	private static ContextPool contextPool = ScliteFactory.getContextPool();
	
	/**
	 * Connector looked up from the context's protocol ID on every send; only its config is used,
	 * as the template for connect.
	 */
	IConnector connector = null;
	
	/**
	 * Copy of that connector bound to urlStr, cached until setUrlStr clears it.
	 */
	IConnector connect = null;
	
	
	

	public FtpConnector(String urlstr) {
		this.urlStr = urlstr;

		
	}
	
	public String getUrlStr() {
		return urlStr;
	}

	public void setUrlStr(String urlStr) {
		this.urlStr = urlStr;
		this.connect = null; // the copied connector was made for the old URL
	}

	public void close() throws ProtocolException {
	}

	/**
	 * \u53d1\u9001\u8bf7\u6c42\u62a5\u6587.
	 * <p>Description:</p>
	 * <pre>
	 * \u672c\u65b9\u6cd5[writeCount]\u4e0b\u53d1\u62a5\u6587\u9700\u8981\u5e94\u7b54\u5206\u7247\u62a5\u6587.
	 * </pre>
	 * @throws FtpException 
	 */
	public InputStream writeCount(FileMsgBean bean) throws FtpException {
		// Builds a header frame and a content frame and posts them in one request; a 120-byte
		// header XML and 1000 content bytes give 4+120 and 4+1000, so 1128 bytes go to send.
		try {
			byte[] scrtCont = null;
			int len = 0;

			if (bean.isScrtFlag()) {
				len = bean.getContLen();

				// Only the first contLen bytes of fileCont are encrypted, so the buffer may be
				// longer than the valid content.
				byte[] cont = new byte[bean.getContLen()];
				System.arraycopy(bean.getFileCont(), 0, cont, 0, cont.length);

				scrtCont = Des.encryptDES(cont, bean.getDesKey());

				// The prefix must carry the ciphertext length, which DES padding can make differ
				// from contLen.
				len = scrtCont.length;
			} else {
				// Unencrypted content is sent as is; the body copy below takes exactly contLen
				// bytes from it.
				scrtCont = bean.getFileCont();
				len = bean.getContLen();
			}

			byte[] headByte = bean.convertHeadToXml().getBytes("GBK");
			byte[] head = DataTools.getLength(messLen, headByte.length);
			byte[] headByte1 = new byte[headByte.length + messLen];

			System.arraycopy(head, 0, headByte1, 0, messLen);
			System.arraycopy(headByte, 0, headByte1, messLen, headByte.length);

			byte[] bodyHead = DataTools.getLength(messLen, len);
			byte[] body = new byte[len + messLen];

			System.arraycopy(bodyHead, 0, body, 0, messLen);
			System.arraycopy(scrtCont, 0, body, messLen, len);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(headByte1);
			out.write(body);

			// The reply entity stream is returned unread; callers pass it to readHead and then
			// readCont.
			return send(out.toByteArray()).getEntity().getContent();
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("\u6587\u4ef6\u4e0a\u6b21\u9519\u8bef", e);
			}

			// Any failure, including one from send, is reported as EFS0013 both on the bean and in
			// the thrown exception.
			bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0013"));

			FtpException fe = new FtpException("EFS0013", e);

			throw fe;
		}
	}

	/**
	 * [\u53d1\u9001\u8bf7\u6c42\u62a5\u6587\u4fe1\u606f.]. 
	 * <p>Description:</p>
	 * <pre>
	 * \u672c\u65b9\u6cd5[writeHead]\u53d1\u9001\u8bf7\u6c42\u62a5\u6587\u4fe1\u606f.
	 * </pre>
	 * @throws FtpException 
	 */
	public InputStream writeHead(FileMsgBean bean) throws FtpException {
		// Sends only the header frame: a messLen-byte length from DataTools.getLength followed by
		// the GBK bytes of the bean's header XML.
		try {
			byte[] headByte = bean.convertHeadToXml().getBytes("GBK");
			byte[] head = DataTools.getLength(messLen, headByte.length);
			byte[] req1 = new byte[headByte.length + messLen];

			System.arraycopy(head, 0, req1, 0, messLen);
			System.arraycopy(headByte, 0, req1, messLen, headByte.length);

			return send(req1).getEntity().getContent();
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("XML\u6587\u4ef6\u683c\u5f0f\u9519\u8bef", e);
			}

			// Only IOException maps to EFS0065 here; an FtpException from send reaches the caller
			// unchanged.
			bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0065"));

			FtpException fe = new FtpException("EFS0065", e);

			throw fe;
		}
	}

	/**
	 * <pre>
	 * \u8bfb\u53d6\u62a5\u6587\u5934\u4fe1\u606f
	 * </pre>
	 * @throws FtpException 
	 * 
	 */
	public void readHead(FileMsgBean bean, InputStream input)
			throws FtpException {
		// Reads the 4-byte length with readFully, so a short stream fails instead of yielding a
		// partial prefix, then reads exactly that many header bytes through readNum, which caps
		// them at 1 MiB.
		try {
			
			byte[] lenByte = new byte[4];
			new DataInputStream(input).readFully(lenByte);
			int len = DataTools.getLength(0, lenByte);
			byte[] head = readNum(len, input);

			

			// the first three bytes carry the message type
			byte[] type = new byte[3];
			System.arraycopy(head, 0, type, 0, 3);

			// Reply type 204 carries two fixed 100-byte GBK name fields after the type: bytes 3 to
			// 102 are stored as fileName and bytes 103 to 202 as clientFileName; a header shorter
			// than 203 bytes fails the copy and ends as EFS0005.
			if ("204".equals(new String(type))) {
				String req = new String(head, "GBK");

				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("\u6536\u5230\u7684ESB\u8bf7\u6c42\u62a5\u6587\u4e3a[").append(req)
							.append("]").toString());
				}

				byte[] orgi = new byte[100];
				byte[] newn = new byte[100];

				System.arraycopy(head, 3, orgi, 0, 100);
				System.arraycopy(head, 103, newn, 0, 100);

				bean.setFileMsgFlag(new String(type, "GBK"));
				bean.setClientFileName(new String(newn, "GBK").trim());
				bean.setFileName(new String(orgi, "GBK").trim());
			} else if ("206".equals(new String(type))) {
				// Types 206 and 207 carry no further fields here; both mark the piece as the last
				// one.
				bean.setFileMsgFlag("206");
				bean.setLastPiece(true);
			} else if ("207".equals(new String(type))) {
				bean.setFileMsgFlag("207");
				bean.setLastPiece(true);
			} else {
				// Any other header is XML: a leading '<' (0x3C) means GBK text, otherwise it is
				// decoded as CP935 and the bean is flagged as EBCDIC.
				if (head[0] == 0x3C) {
					headStr = new String(head, "GBK");
				} else {
					bean.setEbcdicFlag(true);
					headStr = new String(head, "CP935");
				}

				bean.convertXmlToHead(headStr);
			}
		} catch (Exception e) {
			// An FtpException from readNum or convertXmlToHead keeps its own code; anything else
			// becomes EFS0005.
			if(e instanceof FtpException){
				throw (FtpException)e;
			}
			bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0005"));
			throw new FtpException("EFS0005", e);
		}

	}

	public static void setTimeOut(int time) {
		timeOut = time;
	}

	/**
	 * <pre>
	 * \u8bfb\u53d6\u6587\u4ef6\u5185\u5bb9
	 * </pre>
	 * @throws FtpException 
	 * 
	 */
	public void readCont(FileMsgBean bean, InputStream input)
			throws FtpException {

		// The content length goes through readInt's big-endian decoding, not DataTools; the
		// decrypted length, not the wire length, becomes contLen.
		byte[] cont = null;
		int len = readInt(input);
		byte[] scrtCont = readNum(len, input);

		if (bean.isScrtFlag()) {
			cont = Des.decryptDES(scrtCont, bean.getDesKey());
		} else {
			cont = scrtCont;
		}

		bean.setFileCont(cont);
		bean.setContLen(cont.length);

		if (log.isDebugEnabled()) {
			log.debug("end read cont");
		}
	}

	private int readInt(InputStream input) throws FtpException {
		// -1 is returned only when the four bytes match the DETECT marker; readNum then rejects it
		// as EFS0019.
		int len = -1;
		StringBuffer sb = new StringBuffer();

		try {
			int ch1 = input.read();
			int ch2 = input.read();
			int ch3 = input.read();
			int ch4 = input.read();

			sb.append((char) ch1);
			sb.append((char) ch2);
			sb.append((char) ch3);
			sb.append((char) ch4);

			if ((DETECT.equals(sb.toString()))) {
				return len;
			}

			// A read that hits end of stream returns -1, which makes the OR negative.
			if ((ch1 | ch2 | ch3 | ch4) < 0)
				throw new EOFException();
			// Big-endian: bytes 00 00 01 00 give 256.
			return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
		} catch (IOException e) {
			FtpException fe = new FtpException("EFS0019", e);
			throw fe;
		}
	}

	private byte[] readNum(int num, InputStream input) throws FtpException {
		// The limit is 1048576 bytes; longer lengths fail with EFS0068 before any buffer is
		// allocated.
		if (num > 1024*1024) {
			if (log.isErrorEnabled()) {
				log.error(new StringBuilder("\u8bf7\u6c42\u6570\u636e\u957f\u5ea6\u8fc7\u957f\uff0clength=[").append(num).append("]")
						.toString());
			}

			throw new FtpException("EFS0068");
		}
		if (num < 0) {
			throw new FtpException("EFS0019");
		}

		byte[] data = new byte[num];
		int offset = 0;
		int count = -1;
		try {
			// InputStream.read may return fewer bytes than asked, so the loop keeps filling the
			// remaining slice until num bytes arrive or the stream ends.
			do {
				if (-1 != (count = input.read(data, offset, num - offset))) {
					offset += count;

					if (offset == num) {
						break;
					}
				} else {
					break;
				}
			} while (true);
			// A stream that ends early surfaces as EFS0019 through this EOFException.
			if (offset < num) {
				throw new EOFException("read " + offset + " of " + num + " bytes");
			}
		} catch (IOException e) {
			FtpException fe = new FtpException("EFS0019", e);
			throw fe;
		}

		return data;
	}

	
	
	

	private HttpResponse send(byte[] obj) throws FtpException{
		// Each call uses a fresh pooled context carrying the raw bytes under originalData.
		IBaseContext context = contextPool.create();
		context.setLocalizedValue("originalData", obj);

		connector = ProtocolManage.getConnector((String)context.getLocalizedValue("protocolID"));
		
		// Checked again under the static lock so only one copy is built per FtpConnector until
		// setUrlStr clears connect.
		if(connect == null){
			synchronized(lock){
				if(connect == null){
					IConnector connectorCopy= new FTPHTTPClientConnector();
					
					try {
						HTTPProtocolConfig old = (HTTPProtocolConfig) connector.getConfig();
						HTTPProtocolConfig config = new HTTPProtocolConfig();
						// copyProperties copies the nested config objects by reference, so
						// copyConfig replaces them with separate copies before the request URI is
						// changed, leaving the registered connector's config as it was.
						BeanUtils.copyProperties(config, old);
						copyConfig(config, old);
						log.debug("\u914d\u7f6e\u590d\u5236\u6210\u529f");
						connectorCopy.setStarted(false);
						
						connectorCopy.setConfig(config);
						
						((HTTPProtocolConfig)connectorCopy.getConfig()).getReqConfig().setUri(urlStr);
						
						log.debug("\u914d\u7f6e....");
						connectorCopy.start();

					} catch (Exception e) {
						log.error("protocol start failed !", e);
					}
					
					// The copy is registered under urlStr, and the value putConnectorInstance
					// returns is what gets cached.
					connect = ProtocolManage.putConnectorInstance(urlStr, connectorCopy);
					}
			}
		}

		try {
			
			return (HttpResponse)connect.send(context);
		} catch (Exception e) {
			// Send failures are wrapped with an empty error code.
			throw new FtpException("",e);
		}
	}
	
	/**
	 * Copies each of the five nested sections one level deep into a new bean, then installs them
	 * on target; if a copy fails it logs and leaves all of target's sections untouched.
	 */
	public void copyConfig(HTTPProtocolConfig target, HTTPProtocolConfig src) {
		AdvancedParams srcAdvanced = src.getAdvancedParams();
		HTTPBaseConfig srccom = src.getCommonConfig();
		HTTPBaseConfig srcreq = src.getReqConfig();
		HTTPBaseConfig srcresp = src.getRespConfig();
		SecurityConfig srcsec = src.getSecurity();
		
		AdvancedParams newad = new AdvancedParams();
		HTTPBaseConfig newcom = new HTTPBaseConfig();
		HTTPBaseConfig newreq = new HTTPBaseConfig();
		HTTPBaseConfig newresp = new HTTPBaseConfig();
		SecurityConfig newsec = new SecurityConfig();
		try {
			BeanUtils.copyProperties(newad, srcAdvanced);
			BeanUtils.copyProperties(newcom, srccom);
			BeanUtils.copyProperties(newreq, srcreq);
			BeanUtils.copyProperties(newresp, srcresp);
			BeanUtils.copyProperties(newsec, srcsec);
			
			
			target.setAdvancedParams(newad);
			target.setCommonConfig(newcom);
			target.setRespConfig(newresp);
			target.setReqConfig(newreq);
			target.setSecurity(newsec);
			
		} catch (IllegalAccessException e) {
			log.error("protocol copy params failed !", e);
		} catch (InvocationTargetException e) {
			log.error("protocol copy params failed !", e);
		}
	}
}
