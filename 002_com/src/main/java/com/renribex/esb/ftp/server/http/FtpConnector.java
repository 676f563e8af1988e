/*
 * Moves length-prefixed sections of a file transfer over HTTP, either as a client through a
 * URLConnection or as a server through a servlet request and response. Each section is a 4-byte
 * length field built or parsed by DataTools, followed by that many bytes. readHead and readCont
 * fill a FileMsgBean from the input, while writeHead and writeCont send the bean's header and body
 * the same way. getIn and getOut open the streams lazily and cache them, and close clears them so
 * the next call opens fresh ones. Content is DES-encrypted or decrypted with the bean's key when
 * its secret flag is set.
 */
package com.renribex.esb.ftp.server.http;

import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.msg.FileMsgBean;
import com.renribex.esb.ftp.global.DataTools;
import com.renribex.esb.ftp.server.scrt.Des;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * <p>Title: FTP协议内容</p>
 *
 * <p>Description: 定义传输文件的各节内容的传输，并提供对文件的打包和解包的支持</p>
 *
 */
public class FtpConnector {
    /**
     * 日志输出对象
     */    	
    private static final Log log=LogFactory.getLog(FtpConnector.class);
	/**
	 * 消息标识位
	 */	
	private final static String DETECT="DETE";
	private final static String RUN="RUNNING";
	private final static String STOP="STOP";
	/**
	 * 客户端连接超时时间毫秒数
	 */		
	private static int timeOut=300000;//五分钟
	/**
	 * 选定的标识了主机的URL对象
	 */			
	private URL url=null;
	/**
	 * ESB与FTP通讯连接
	 */		
	private URLConnection conn=null;//ESB与FTP的对话
	/**
	 * ESB输入流
	 */	
	private InputStream in=null;
	/**
	 * 输出流
	 */	
	private OutputStream out=null;
	/**
	 * ESB请求对象
	 */	
	private HttpServletRequest request;
	/**
	 * ESB应答对象
	 */	
	private HttpServletResponse response;
	/**
	 * 数据长度域所占的字节位数
	 */		
	private int messLen=4;//数据长度域所占的字节位数
	
	/**
	 * Kept so reConn can rebuild the same connection.
	 */
	private String urlStr;
	
	/**
	 * Holds the most recently decoded XML header text from readHead.
	 */
	String headStr = null;//用来解析xml头
	/**
	 * 构造方法
	 * @param urlStr String FTP服务器端地址
	 * @throws FtpException
	 */
	public FtpConnector(String urlStr) throws FtpException{
		try{
			this.urlStr=urlStr;
			//打开连接对象
			url=new URL(null,urlStr,ClientTimeoutHandler.getInstance(timeOut));
            conn = url.openConnection();	         		
            //使HTTP连接可用于接收数据
            conn.setRequestProperty("accept","*/*");
            conn.setRequestProperty("Connection","Keep-Alive");
            conn.setRequestProperty("user-agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)"); 
            conn.setDoOutput(true);            
            conn.setDoInput(true);            
            conn.setUseCaches(false);            
            // Fixed two-minute read timeout, separate from the static timeOut passed to the
            // handler.
            conn.setReadTimeout(120000);//设置读超时时间为两分钟          
            if(log.isInfoEnabled()){
            	log.info("建立文件服务器连接 --> "+urlStr);
            }
		}
		catch(Exception e){
            if(log.isInfoEnabled()){
            	log.info("建立文件服务器连接异常 --> "+urlStr);
            }
			e.printStackTrace();
			FtpException fe=new FtpException("EFS0005",e);
			throw fe;
		}
	}
	
	public void reConn() throws FtpException{
		try{
			// Closes the cached streams first, so getIn and getOut open them on the new connection
			// rather than returning the old ones.
			this.close();
			url=new URL(null,urlStr,ClientTimeoutHandler.getInstance(timeOut));
            conn = url.openConnection();
            // Unlike the URL constructor, this sets only Keep-Alive and the input/output flags; no
            // accept, user-agent or read timeout is set here.
            conn.setRequestProperty("connection","Keep-Alive");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            if(log.isInfoEnabled()){
            	log.info("建立文件服务器连接 --> "+urlStr);
            }			
		}
		catch(Exception e){
            if(log.isInfoEnabled()){
            	log.info("建立文件服务器连接异常 --> "+urlStr);
            }
			e.printStackTrace();
			FtpException fe=new FtpException("EFS0005",e);
			throw fe;
		}		
	}
	/**
	 * 构造方法
	 * @param request HttpServletRequest ESB请求对象
	 * @param response HttpServletResponse ESB应答对象
	 * @throws FtpException
	 */
	public FtpConnector(HttpServletRequest request,HttpServletResponse response) throws FtpException{
		try{
			this.request=request;
			// conn stays null in this mode, which makes getIn and getOut use the servlet streams.
			response.addHeader("Connection","Keep-Alive");//KeepAlive
			this.response=response;
		}
		catch(Exception e){
			FtpException fe=new FtpException("EFS0005",e);
			throw fe;
		}
	}
	/**
	 * 发送关闭连接标志，并关闭输入输出流，重用连接的时候使用这个方法
	 * @throws FtpException
	 */
	public void close() throws FtpException{
		if(log.isInfoEnabled()){
			log.info("Close conn.");
		}
		if(response!=null){
			// Only in server mode; tells the peer not to keep the HTTP connection alive.
			response.setHeader("Connection","close");//发送关闭连接标志
		}
		if(in!=null){
			try {
				// A failure here throws EFS0006 before the output stream is closed, leaving out
				// still cached.
				in.close();
			} catch (IOException e) {
				if(log.isErrorEnabled()){
					log.error("关闭输入流出错",e);
				}
				FtpException fe=new FtpException("EFS0006",e);
				throw fe;				
			}
			in=null;
		}	
		if(out!=null){
			try {
				out.close();
			} catch (IOException e) {
				if(log.isErrorEnabled()){
					log.error("关闭输出流出错",e);
				}
				FtpException fe=new FtpException("EFS0006",e);
				throw fe;	
			}
			out=null;
		}		
	}
	/**
	 * 返回输入流对象
	 * @return InputStream
	 * @throws IOException
	 */
	public InputStream getIn() throws IOException{
		// Client mode (conn set) takes the connection's stream and server mode takes the
		// request's; either way the result is cached until close.
		if(in==null){
			if(conn!=null){
				in=conn.getInputStream();
			}
			else{
				in=request.getInputStream();
			}
		}
		return in;
	}
	/**
	 * 返回输出流对象
	 * @return OutputStream
	 * @throws IOException
	 */	
	public OutputStream getOut() throws IOException{
		if(out==null){
			if(conn!=null){
				out=conn.getOutputStream();
			}
			else{
				out=response.getOutputStream();
			}
		}	
		return out;
	}
	/**
	 * 返回ESB请求对象
	 * @return HttpServletRequest
	 */	
	public HttpServletRequest getRequest() {
		return request;
	}
	/** 
	 * 返回ESB应答对象
	 * @return HttpServletResponse
	 */	
	public HttpServletResponse getResponse() {
		return response;
	}
	/**
	 * 把文件上传或下载请求的应答消息的头节的XML字符串转成一个byte数组
	 * 用OutputStream发送
	 * @param bean FileMsgBean
	 * @throws FtpException
	 */

	public void writeHead(FileMsgBean bean) throws FtpException{
		writeHead(bean,false);
	}
	
	public void writeHead(FileMsgBean bean,boolean isRenm) throws FtpException{
		try {
			byte[] head=null;
			if(isRenm){
				// In rename mode with no return message, only the flag bytes are sent, with no
				// length prefix.
				if(bean.getFileRetMsg()==null){
					head=bean.getFileMsgFlag().getBytes("GBK");
				}
				else{
					// The return message is padded with spaces to 60 characters, so flag "204"
					// plus "OK" gives 63 GBK bytes and a prefix encoding 63.
					head=(bean.getFileMsgFlag()+getEnoughString(bean.getFileRetMsg(),60," ")).getBytes("GBK");
					this.getOut().write(DataTools.getLength(messLen,head.length));
				}
				if(log.isDebugEnabled()){	
					log.debug("待返回请求系统数据为["+new String(head,"GBK")+"]");					
				}				
			}
			else{
				// Encodes in CP935 when readHead decoded the bean as EBCDIC, otherwise in GBK.
				if(bean.isEbcdicFlag()){
					head=bean.convertHeadToXml().getBytes("CP935");
				}
				else{
					head=bean.convertHeadToXml().getBytes("GBK");
				}
				// Uses the servlet response, so this branch needs the server-mode constructor; a
				// 200-byte header gives a content length of 204.
				this.response.setContentLength(head.length+messLen);
				this.getOut().write(DataTools.getLength(messLen,head.length));
			}
			this.getOut().write(head);
			this.getOut().flush();			
		} catch (IOException e) {
			if(log.isErrorEnabled()){	
				log.error("XML文件格式错误",e);
			}	
			FtpException fe=new FtpException("EFS0065",e);
			throw fe;
		}
	}
	/**
	 * 把文件上传或下载请求的消息头和内容转换成byte数组发送
	 * @param bean FileMsgBean
	 * @param isRenm boolean
	 * @throws FtpException
	 */
	public void writeCont(FileMsgBean bean,boolean isRenm) throws FtpException{
		try {
			byte[] scrtCont=null;
			int len=0;
			if (bean.isScrtFlag()) {
				len=bean.getContLen();
				// Only the first contLen bytes of fileCont are encrypted, so the bean's buffer may
				// be larger than the content.
				byte[] cont=new byte[bean.getContLen()];
				System.arraycopy(bean.getFileCont(),0,cont,0,cont.length);
				scrtCont =Des.encryptDES(cont,bean.getDesKey());
				
				// The encrypted length can differ from contLen, and the body prefix must carry the
				// encrypted length.
				len=scrtCont.length;
			}
			else{
				scrtCont=bean.getFileCont();
				len=bean.getContLen();
			}

			// Always GBK here, unlike writeHead.
			byte[] headByte=bean.convertHeadToXml().getBytes("GBK");//GBK编码的返回头

			byte[] head=DataTools.getLength(messLen,headByte.length);//返回头length
			// Header frame is [4-byte length][header]; a 150-byte header makes this array 154
			// bytes.
			byte[] headByte1=new byte[headByte.length+messLen];//返回头length+头
			System.arraycopy(head,0,headByte1,0,messLen);
			System.arraycopy(headByte,0,headByte1,messLen,headByte.length);

			byte[] bodyHead=DataTools.getLength(messLen,len);//返回body的length
			// The body frame is built the same way; 1000 content bytes give a 1004-byte array,
			// written after the header frame.
			byte[] body=new byte[len+messLen];
			System.arraycopy(bodyHead,0,body,0,messLen);
			System.arraycopy(scrtCont,0,body,messLen,len);

			//*******************	往ESB写数据 ***********************
			this.getOut().write(headByte1);
			this.getOut().write(body);
			this.getOut().flush();
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("文件上次错误",e);
			}			
			FtpException fe=new FtpException("EFS0014",e);
			throw fe;
		}	
	}
	
	private String getEnoughString(String inStr,int num,String addStr){
		StringBuffer sb_str = new StringBuffer(inStr);
		// When inStr already has num characters or more, len is zero or negative and the string is
		// returned unchanged.
		int len = num-inStr.length();
		for(int i=0;i<len;i++){
			sb_str.append(addStr);
		}
		return sb_str.toString();
	}

	
	/**
	 * 从输入流中读取文件头节的信息，并填入<code>FielMsgBean</code>对象
	 * @param bean FileMsgBean
	 * @throws FtpException
	 */
	public void readHead(FileMsgBean bean) throws FtpException{
		try {
			int len=readInt();
			log.error("len=["+len+"]");
			// A decoded length of -1 is the peer's close signal; the bean gets flag 205 and is
			// marked as the last piece without reading further.
			if(len==-1){//检测到关闭连接标志
				bean.setFileMsgFlag("205");//请求系统关闭连接
				bean.setLastPiece(true);
				return ;
			}
			byte[] head=readNum(len);
			// The first 3 bytes are the message type; a header shorter than 3 bytes makes the copy
			// throw, which is reported as EFS0005.
			byte[] type=new byte[3];
			System.arraycopy(head,0,type,0,3);
			if("204".equals(new String(type))){
				String req=new String(head,"GBK");
				if(log.isDebugEnabled()){
					log.debug("收到的ESB请求报文为["+req+"]");					
				}
				// A 204 rename header needs at least 203 bytes: the type, then a 100-byte original
				// name and a 100-byte new name, each trimmed after GBK decoding.
				byte[] orgi=new byte[100];
				byte[] newn=new byte[100];
				System.arraycopy(head,3,orgi,0,100);
				System.arraycopy(head,103,newn,0,100);
				bean.setFileMsgFlag(new String(type,"GBK"));
				bean.setClientFileName(new String(newn,"GBK").trim());
				bean.setFileName(new String(orgi,"GBK").trim());   
			}
			else if("206".equals(new String(type))){
				bean.setFileMsgFlag("206");
				bean.setLastPiece(true); 	
				//客户端通知停止 	
			}
			else if("207".equals(new String(type))){
				bean.setFileMsgFlag("207");
				bean.setLastPiece(true); 	
				//服务端通知停止 	
			}
			else{
				//以'<'开头按GBK解析，否则按EBCDIC解析
				if(head[0]==60){
					headStr = new String(head, "GBK");
				}else{
					bean.setEbcdicFlag(true);
					headStr = new String(head, "CP935");
				}
				bean.convertXmlToHead(headStr);
			}  
			
/**
 * readHead时捕获整个方法异常
 * 捕获到FtpException则直接抛出
 * 如果是其它异常则抛出新的FtpException
 */
		} catch (Exception e) {
			log.error("为啥要封装异常", e);
			// An FtpException from readInt or readNum keeps its own code; any other exception
			// becomes EFS0005.
			if(e instanceof  FtpException) {
				throw (FtpException) e;
			}else {
				throw new FtpException("EFS0005",e);
			}
		}
	}
	/**
	 * 设置客户端连接超时时间
	 * @param time int
	 */	
	public static void setTimeOut(int time) {
		FtpConnector.timeOut = time;
	}
	/**
	 * 从输入流中分节读入所传文件，并填入<code>FileMsgBean</code>对象
	 * @param bean FileMsgBean
	 * @throws FtpException
	 */
	public void readCont(FileMsgBean bean) throws FtpException{
		byte[] cont=null;
		//读length
		int len=readInt();
		// readNum caps the body at 1048576 bytes, so larger encrypted content is rejected with
		// EFS0068.
		byte[] scrtCont=readNum(len);
		if(bean.isScrtFlag()){
			cont=Des.decryptDES(scrtCont,bean.getDesKey());
		}
		else{
			cont=scrtCont;
		}
		// After decryption, the bean's content and length describe the plain bytes, which may
		// differ in length from what was received.
		bean.setFileCont(cont);
		bean.setContLen(cont.length);	
		if(log.isInfoEnabled()){
			log.info("end read cont");
		}
	}
	/**
	 * 从输入流中读入一个int型数据，获得后面读操作所要读的字节数
	 * @return int
	 * @throws FtpException
	 */	
	private int readInt() throws FtpException{
		int len=-1;
		try {
			byte[] lenByte=new byte[4];
			// readFully blocks until all 4 bytes arrive and throws EOFException if the stream ends
			// first; DataInputStream does not buffer, so no bytes past the length field are
			// consumed.
			new DataInputStream(this.getIn()).readFully(lenByte);
			len=DataTools.getLength(0,lenByte);
		} 
		catch (IOException e) {
			e.printStackTrace();
			FtpException fe=new FtpException("EFS0019",e);
			throw fe;
		}
		return len;
	}
	/**
	 * 从输入流中读取指定字节数长度的数据并返回
	 * @param num int
	 * @return byte[]
	 * @throws FtpException
	 */	
	private byte[] readNum(int num) throws FtpException{
		//限制上送数据的最大大小
		if(num > 1024*1024) {
			if(log.isErrorEnabled()) {
				log.error("请求数据长度过长，length=["+num+"]");
			}
			
			throw new FtpException("EFS0068");
		}
		if(num < 0) {
			throw new FtpException("EFS0019");
		}
		
		byte[] data= new byte[num];
		
		int offset=0;
		int count=-1;
		try {
			// read may return fewer bytes than asked, so the loop advances offset until num bytes
			// are in; for num 10, reads of 6 then 4 end with offset 10.
			while(-1!=(count=this.getIn().read(data,offset,num-offset))){
				offset=offset+count;
				if(offset==num){
					break;
				}
			}
			// The stream ended early; this EOFException is caught below and reported as EFS0019.
			if(offset<num){
				throw new EOFException("read "+offset+" of "+num+" bytes");
			}
		} catch (IOException e) {
			FtpException fe=new FtpException("EFS0019",e);
			throw fe;
		}
		return data;
	}
}
