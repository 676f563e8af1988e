/*
 * Runs one request on a pool thread. It instantiates the named Service class by reflection,
 * executes it on the request bytes, and sends the reply through a ClientHandle on the channel
 * stored in the context. Whenever anything fails, it sends an XML error document built by
 * getFailedData instead; the queue consumer reuses that method too.
 */
package com.renronia.service.pool;

import com.renronia.common.TCPDataHandler;
import com.renronia.container.core.sclite.IBaseContext;
import com.renronia.container.protocol.imp.ClientHandle;
import com.renronia.container.sclite.ContextConstants;
import com.renronia.service.Service;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 服务执行处理
 *
 */
public class PoolHandler implements Runnable{
	private static Log log = LogFactory.getLog(PoolHandler.class);
	private IBaseContext context;
	/**
	 * Fully qualified class name of the Service implementation, loaded fresh for each run.
	 */
	private String serviceName;
	
	private byte[] data = null;
	public PoolHandler(IBaseContext context, byte[] data ,String serviceName){
		this.context = context;
		this.data = data;
		this.serviceName = serviceName;
	}
	@Override
	public void run() {
		if (log.isInfoEnabled())
			log.info("\u65b0\u8bf7\u6c42\u63a5\u5165\u5904\u7406\u5f00\u59cb");
		// Stays null when serviceName or data is null, and ClientHandle is then run with null
		// bytes.
		byte[] rspData = null;	
		try{			
			Service service = null;
			//取得服务处理类并执行
			if(serviceName != null){
				try {	
					// Creates a new instance per request, so the class needs an accessible
					// no-argument constructor.
					service = (Service)Class.forName(serviceName).newInstance();					
					if(data!=null){	
						rspData = service.execute(data);
					}
				} catch (InstantiationException e) {					
					e.printStackTrace();
					// Reflection failures reply with code 999999 and the exception's message.
					rspData = getFailedData("999999", e.getMessage());
				} catch (IllegalAccessException e) {					
					e.printStackTrace();
					rspData = getFailedData("999999", e.getMessage());
				} catch (ClassNotFoundException e) {					
					e.printStackTrace();
					rspData = getFailedData("999999", e.getMessage());
				}				
			}else{
				//服务逻辑为空
				if (log.isDebugEnabled())
					log.debug("\u670d\u52a1\u5904\u7406\u903b\u8f91\u4e3a\u7a7a\uff01");				
			}
		}catch(Exception e){
			if (log.isErrorEnabled())
				log.error("\u670d\u52a1\u5904\u7406\u5f02\u5e38",e);
			// Any other exception, including one thrown by execute, replies with a null message,
			// which appears in the XML as the text "null".
			rspData = getFailedData("999999", null);
		}
		// Sends synchronously on this pool thread, after either the service result or the error
		// document has been chosen.
		new ClientHandle((SocketChannel) context.getLocalizedValue(ContextConstants.CONNECTOR), rspData).run();
		if (log.isDebugEnabled())
			log.debug("\u670d\u52a1\u5904\u7406\u7ed3\u675f\uff01");
	}
	
	
	
	private void writeContent(OutputStream os,byte[] xmlByte) throws IOException{		
		TCPDataHandler.writeBylength(os,xmlByte,8);
	}
	/**
	 * 获取报文头
	 * @param data
	 * @return
	 */
	private byte[] getReqHead(byte[] data){
		// Formats the length as eight zero-padded digits, e.g. 123 bytes gives "00000123";
		// getBytes uses the platform default charset.
		DecimalFormat df = new DecimalFormat("00000000");
		String len = df.format(data.length);
		return len.getBytes();
	}
	/**
	 * 构造异常报文
	 * @param errorCode
	 * @param errorMsg
	 * @return
	 */
	public static byte[] getFailedData(String errorCode, String errorMsg) {
		// A null code falls back to the generic 999999.
		if(errorCode == null)
		{
			errorCode = "999999";
		}
		 	    
	    StringBuilder sb = new StringBuilder();
	   
	    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	    sb.append("<service>\n");
	    sb.append("<SYS_HEAD>\n");
	    sb.append("<RET>\n");
	    
	    sb.append("<array>\n");
	    sb.append("<ReturnCode>").append(errorCode).append("</ReturnCode>\n");
	    // The message is inserted as is, so a null message becomes the literal text "null".
	    sb.append("<ReturnMsg>").append(errorMsg).append("</ReturnMsg>\n");
	    sb.append("</array>\n");
	    
	    sb.append("</RET>\n");
	    sb.append("</SYS_HEAD>\n");
	    sb.append("</service>\n");
	    
		// Encoded as UTF-8 to match the encoding named in the XML declaration.
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}
}
