/*
 * Frames file-transfer messages, exchanges them with a server through an HTTP protocol connector,
 * and parses the reply stream into a FileMsgBean. Each outgoing message starts with a messLen-byte
 * length prefix and a GBK-encoded XML head. Uploads add a second prefix and the content, which is
 * DES-encrypted with the bean's key when its scrt flag is set. send hands the bytes to a pooled
 * context and, on first use per instance, starts and registers a connector whose copied HTTP
 * config points at urlStr. Callers read a reply with readHead first and then readCont from the
 * same stream.
 */
package com.renribex.esb.ftp.client.https;

import com.renribex.esb.ftp.server.error.FtpErrCode;
import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.msg.FileMsgBean;
import com.renribex.esb.ftp.global.DataTools;
import com.renribex.esb.ftp.server.scrt.Des;
import com.renronia.container.core.sclite.CachedConnection;
import com.renronia.container.protocol.ProtocolConnector;
import com.renronia.container.protocol.ProtocolException;
import com.renronia.container.protocol.config.ProtocolConfigManager;
import com.renronia.container.protocol.http.AdvancedParams;
import com.renronia.container.protocol.http.HTTPBaseConfig;
import com.renronia.container.protocol.http.HTTPProtocolConfig;
import com.renronia.container.protocol.http.SecurityConfig;
import com.renronia.container.sclite.ContextProvider;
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

/**
 * 由客户端实现 ，调用Protocol协议发送并 并且接收ESB返回数据报文
 * 
 * 
 */
public class FtpConnector
{
	
	private static final Log log = LogFactory.getLog(FtpConnector.class);

/**
 * When the four length bytes spell this marker, readInt returns -1 and readCont rejects the
 * message with EFS0019.
 */
private static final String DETECT="DETE";	
 private static final String RUN = "RUNNING";

    private static final String STOP = "STOP";
  
	/**
	 * Static, so setTimeOut changes it for every instance; the default is 5*60*1000 = 300000.
	 */
	private static int timeOut = 5 * 60 * 1000;
	
	/**
	 * Width of every length prefix: both the head and the body prefixes are written with it, and
	 * readHead reads exactly this many bytes.
	 */
	private int messLen = 4; // 本报文长度

	private String urlStr;

	/**
	 * Instance state overwritten by each readHead that decodes an XML head.
	 */
	String headStr = null;
	
	/**
	 * Static, so send on every instance is serialized, including the network call itself.
	 */
	private static Object lock=new Object();          //用于同步
	private static ContextProvider contextPool;

	 static {
		 
		    // The provider is fetched once when the class loads and is shared by all instances.
		    contextPool = ScliteFactory.getProvider();
		 
	}
	
	/**
	 * Reassigned on every send from the context's protocolID and used only as the template whose
	 * config is copied.
	 */
	ProtocolConnector connector = null;      //原始协议
	ProtocolConnector connect=null;          //复制原始协议配置后用来发送交易的协议连接器

	/**
	 * 构造
	 * 
	 * @param urlStr
	 *            字符串类型的，网络地址；
	 */
	public FtpConnector(String urlStr)
	{   
		this.urlStr = urlStr;
	}

	public String getUrlStr() {
		return urlStr;
	}

	public void setUrlStr(String urlStr) {
		this.urlStr = urlStr;
		this.connect = null; // the copied connector was made for the old URL
	}

	public void close()  throws ProtocolException{
	}

	/**
	 * 发送PUT方式的数据包,并返回服务器端的回复包
	 * 
	 * @param bean
	 *            客户端文件信息封装类
	 * @return InputStream 服务器返回输入流
	 * @throws FtpException
	 *             抛出FFT_EXCEPTION异常
	 */
	public InputStream writeCount(FileMsgBean bean) throws FtpException {
		try {
			byte[] scrtCont = null;
			int len = 0;

			// 是否需要加密
			if (bean.isScrtFlag()) {
				bean.getContLen();
				// Only the first getContLen bytes of the file buffer are encrypted, so the buffer
				// may be longer than the content; len comes from the ciphertext because its length
				// can differ.
				byte[] cont = new byte[bean.getContLen()];
				System.arraycopy(bean.getFileCont(), 0, cont, 0, cont.length);
				scrtCont = Des.encryptDES(cont, bean.getDesKey());
				len = scrtCont.length;
			} else {
				scrtCont = bean.getFileCont();
				len = bean.getContLen();
			}

			// 组装报文头
			byte[] headByte = bean.convertHeadToXml().getBytes("GBK");

			byte[] head = DataTools.getLength(messLen, headByte.length);

			// A 120-byte XML head gives a 124-byte array, with the prefix in bytes 0-3 and the XML
			// in bytes 4-123.
			byte[] headByte1 = new byte[headByte.length + messLen];

			System.arraycopy(head, 0, headByte1, 0, messLen);
			System.arraycopy(headByte, 0, headByte1, messLen, headByte.length);

			// 组装报文体
			byte[] bodyHead = DataTools.getLength(messLen, len);
			// For 1000 content bytes the body is 1004 bytes: prefix first, then the content.
			byte[] body = new byte[len + messLen];
			// 把报文长度写入报文中
			System.arraycopy(bodyHead, 0, body, 0, messLen);

			System.arraycopy(scrtCont, 0, body, messLen, len);

			// 发送报文头 及报文体
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			out.write(headByte1);
			out.write(body);

			// Head and body go out as one request, and the caller reads the reply entity's stream
			// with readHead and readCont.
			return send(out.toByteArray()).getEntity().getContent();

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("文件上次错误", e);
			}
			// Any failure here, including one from send, is reported as EFS0013 and also stored on
			// the bean.
			bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0013"));
			throw new FtpException("EFS0013", e);
		}
	}
	
	/**
	 * 发送报文头,并返回服务器端的回复包
	 * 
	 * @param bean
	 *            客户端文件信息封装类
	 * @return InputStream 服务器返回输入流
	 * @throws FtpException
	 *             抛出FFT_EXCEPTION异常
	 */
	public InputStream writeHead(FileMsgBean bean) throws FtpException {
		try {
			// 组装报文头
			byte[] headByte = bean.convertHeadToXml().getBytes("GBK");
			byte[] head = DataTools.getLength(messLen, headByte.length);
			// Same framing as writeCount's head, with no body after it.
			byte[] req1 = new byte[headByte.length + messLen];

			System.arraycopy(head, 0, req1, 0, messLen);

			System.arraycopy(headByte, 0, req1, messLen, headByte.length);

			// 发送报文头
			return send(req1).getEntity().getContent();

		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("XML文件格式错误", e);
			}
			bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0065"));
			throw new FtpException("EFS0065", e);
		}
	}

	
	/**
	 * 根据返回的报文，为FileMsgBean对象。
	 * 
	 * @param bean
	 *            文件信息封装类
	 * @param input
	 *            服务器返回的报文
	 * @throws FtpException
	 *             抛出FFT_EXCEPTION异常
	 */
	public void readHead(FileMsgBean bean, InputStream input)
			throws FtpException 
	{
		try
		{
			byte[] lenByte=new byte[messLen];

			// readFully blocks until four bytes arrive or throws EOFException, which the catch
			// below turns into EFS0005.
			new DataInputStream(input).readFully(lenByte);
		
			int len=DataTools.getLength(0,lenByte);

			// readNum rejects lengths over 1 MiB with EFS0068, and the catch rethrows that
			// unchanged.
			byte[] head = readNum(len, input);
			
			// The first three bytes act as a type code and are compared using the platform default
			// charset.
			byte[] type=new byte[3];
			System.arraycopy(head, 0, type, 0, 3);
			
			if("204".equals(new String(type))){
				
				String req = new String(head,"GBK");

				if (log.isDebugEnabled())
				{
					log.debug("收到的ESB请求报文为[" + req + "]");
				}
				
			
				// A 204 reply carries two fixed 100-byte name fields at bytes 3-102 and 103-202,
				// and both are trimmed. A head shorter than 203 bytes makes arraycopy throw, which
				// is reported as EFS0005.
				byte[] orgi=new byte[100];
				byte[] newn=new byte[100];
				
				System.arraycopy(head, 3,orgi, 0, 100);
				
				System.arraycopy(head,103,newn,0,100);
				
				bean.setFileMsgFlag(new String(type,"GBK"));
				
				bean.setClientFileName(new String(newn,"GBK").trim());
				
				bean.setFileName(new String(orgi,"GBK").trim());
				
			
			}else if("206".equals(new String(type)))
			{
				// 206 and 207 only mark the bean's last piece and return without parsing any XML.
				bean.setFileMsgFlag("206");
				bean.setLastPiece(true);
				return ;
			}
			else if("207".equals(new String(type)))
			{
				bean.setFileMsgFlag("207");
				bean.setLastPiece(true);
				return ;
				
			}else{
				
			
			// Any other head is XML: a leading '<' means GBK, and anything else is decoded as
			// CP935 with the bean's EBCDIC flag set.
			if (head[0] == '<')
			{
				
				
				headStr = new String(head,"GBK");
			} else
			{
				bean.setEbcdicFlag(true);
				headStr = new String(head,"CP935");
			}
			
			bean.convertXmlToHead(headStr);
			
			}

		} catch (Exception e)
		{
			// FtpExceptions keep their own code; every other exception becomes EFS0005.
			if(e instanceof FtpException)
			{
				throw ((FtpException) e);
			}
			bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0005"));
			throw new FtpException("EFS0005", e);
		}

	}

	public static void setTimeOut(int time)
	{
		FtpConnector.timeOut = time;
	}



	/**
	 * 读取交易报文体
	 * 
	 * @param bean
	 *            文件信息封装类
	 * @param input
	 *            服务器返回的报文
	 * @throws FtpException
	 *             抛出FFT_EXCEPTION异常
	 */
	public void readCont(FileMsgBean bean, InputStream input)
			throws FtpException {

		/**
		 * 获取报文体的长度
		 */
		int len = readInt(input);
		// -1 means readInt saw the DETE marker. Any other negative value, meaning the first byte
		// has its high bit set, is rejected the same way.
		if (len < 0) {
			throw new FtpException("EFS0019");
		}

		byte[] cont = readNum(len, input);

		byte[] cont1 = null;

		// 根据SCRT标志，决定是否解密。
		if (bean.isScrtFlag()) {
			// Decrypts with the same bean key, and contLen is set from the decrypted length rather
			// than the framed one.
			cont1 = Des.decryptDES(cont, bean.getDesKey());
		} else {
			cont1 = cont;
		}
		bean.setFileCont(cont1);
		bean.setContLen(cont1.length);
		if(log.isDebugEnabled()){
			log.debug("end read cont");
		}
	}

	/*
	 * 读取服务器返回的四个字节
	 */
	private int readInt(InputStream input) throws FtpException {
		StringBuffer sb = new StringBuffer();
		int ch1;
		int ch2;
		int ch3;
		int ch4;

		try {
			ch1 = input.read();
			ch2 = input.read();
			ch3 = input.read();
			ch4 = input.read();
			sb.append((char) ch1);
			sb.append((char) ch2);
			sb.append((char) ch3);
			sb.append((char) ch4);
			// The marker check runs before the end-of-stream check, and each char is built from a
			// raw byte value.
			if (DETECT.equals(sb.toString()))
			{
				return -1;
			}
			// If any read returned -1, the OR is negative.
			if ((ch1 | ch2 | ch3 | ch4) < 0)
			{
				throw new EOFException();
			}

			// Big-endian: the bytes 0,0,1,0 give 256.
			return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
		} catch (IOException e) {
			throw new FtpException("EFS0019", e);
		}
	}

	/**
	 * 读取指定长度，返回byte字节数组
	 * 
	 * @param num
	 *            待交易的byte字节的长度
	 * @param input
	 *            输入文件的数据流
	 * @return byte[] 交易报文
	 * @throws FtpException
	 */
	private byte[] readNum(int num, InputStream input) throws FtpException {
		// The limit is 1048576 bytes.
		if (num > 1024 * 1024) {
			if (log.isErrorEnabled()) {
				log.error("请求数据长度过长，length=[" + num + "]");
			}
			throw new FtpException("EFS0068");
		}
		
	
		byte[] data = new byte[num];
		int offset = 0;
		int length;
		try {
			// read may return fewer bytes than asked, so the offset accumulates until it reaches
			// num. For num 0, the read of zero bytes returns 0 and an empty array comes back.
			while ((-1 != (length = input.read(data, offset, num - offset)))) {
				offset += length;
				if (offset == num)
					break;
			}
			// A stream that ends early surfaces as EFS0019.
			if (offset != num) {
				throw new EOFException();
			}

			return data;
		} catch (IOException e) {
			throw new FtpException("EFS0019", e);
		}
	}


	
	private HttpResponse send(byte[] obj) throws FtpException{
	
		
		// Each call takes a pooled connection and stores the payload under "originalData", and
		// that context's protocolID selects the template connector.
		CachedConnection context = contextPool.getConnection();
		
		
		context.put("originalData",obj);
		
		connector = ProtocolConfigManager.getProtocol(context.get("protocolID"));
		
		  synchronized(lock)
		  {
		    // The copy is built on the first send per instance, or again after setUrlStr clears
		    // connect.
		    if(connect==null)
		      {
		    	
		    	  ProtocolConnector connectorCopy = new FTPHTTPClientConnector();

		           try
			       {
			           HTTPProtocolConfig config = new HTTPProtocolConfig();
		            
		            HTTPProtocolConfig old=(HTTPProtocolConfig)connector.getConfig();
		         
		            // BeanUtils copies only top-level properties, so copyConfig then replaces the
		            // nested sub-configs. Without that, setting the URI below would also change
		            // the template's request config.
		            BeanUtils.copyProperties(config, old);
		        
		           
		            copyConfig(config,old);
		        
		                log.debug("配置复制成功");
		                connectorCopy.setStarted(false);
		                connectorCopy.setConfig(config);
		                ((HTTPProtocolConfig) connectorCopy.getConfig()).getReqConfig().setUri(urlStr);
		                log.debug("配置....");
		                connectorCopy.start();
		              
		            }
		            catch (Exception e)
		            {
		            
		                // A failed start is only logged, and the copy is still registered and used
		                // for sending.
		                log.error("protocol start failed !", e);
		            
		            }
		            
		            // connect takes whatever connector registerConnector returns for this URL.
		            connect = ProtocolConfigManager.registerConnector(urlStr, connectorCopy);
		      
		      }
		    
		    try 
		    {
		    	
		    	// Send failures are wrapped in an FtpException with an empty code.
		    	return (HttpResponse) connect.send(context);
			  
		    }catch (Exception e)
			  {
		        throw new FtpException("", e);
			 	
			  }
		 }
	}
	
	
	
	/**
	 * Replaces each of the five nested sub-configs of target with a new object holding a property
	 * copy of src's.
	 */
	public void copyConfig( HTTPProtocolConfig target,HTTPProtocolConfig src)
	{
		
		AdvancedParams srcAdvanced=src.getAdvancedParams();
		HTTPBaseConfig srccom=src.getCommonConfig();
		HTTPBaseConfig srcreq=src.getReqConfig();
		HTTPBaseConfig srcresp=src.getRespConfig();
		SecurityConfig srcsec=src.getSecurity();
		
		
		AdvancedParams newad=new AdvancedParams();
		HTTPBaseConfig newcom=new HTTPBaseConfig();
		HTTPBaseConfig newreq=new HTTPBaseConfig();
		HTTPBaseConfig newresp=new HTTPBaseConfig();
		SecurityConfig newsec=new SecurityConfig();
		
		try {
		BeanUtils.copyProperties(newad, srcAdvanced);


		BeanUtils.copyProperties(newcom, srccom);

		BeanUtils.copyProperties(newreq, srcreq);

		BeanUtils.copyProperties(newresp, srcresp);

		BeanUtils.copyProperties(newsec, srcsec);

		// These setters run only after all five copies succeed; otherwise target keeps the
		// references shared by the earlier shallow copy.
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
