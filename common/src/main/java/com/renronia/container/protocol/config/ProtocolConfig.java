package com.renronia.container.protocol.config;

import com.renronia.container.protocol.tcp.ILengthDecode;
import com.renronia.container.protocol.tcp.ILengthEncode;

public class ProtocolConfig {

	      private String ip;
	      private int port;
	      private String   mode;
	      private int connectTime;//连接超时
	      private int readTime;//读超时
	      private String   shutdown;
	      private String writeEncoding;
	      private String writePolicy;
	      private String readPolicy;
	      private String readEncoding;
	      private String protocolId;
	      private String impClass;
	      
	      private String maxReadLength;
	      
	      
	    
		  private String lengthDecodeClass;//解码类
		  private String  lengthEncodeClass;//编码类
		  
		
		  
		/**
		 * @return the writeEncoding
		 */
		public String getWriteEncoding() {
			return writeEncoding;
		}
		/**
		 * @param writeEncoding the writeEncoding to set
		 */
		public void setWriteEncoding(String writeEncoding) {
			this.writeEncoding = writeEncoding;
		}
	      public String getReadEncoding() {
			return readEncoding;
		}
		public void setReadEncoding(String readEncoding) {
			this.readEncoding = readEncoding;
		}
		/**
		 * @return the ip
		 */
		public String getIp() {
			return ip;
		}
		/**
		 * @param ip the ip to set
		 */
		public void setIp(String ip) {
			this.ip = ip;
		}
		/**
		 * @return the port
		 */
		public int getPort() {
			return port;
		}
		/**
		 * @param port the port to set
		 */
		public void setPort(int port) {
			this.port = port;
		}
		/**
		 * @return the mode
		 */
		public String getMode() {
			return mode;
		}
		/**
		 * @param mode the mode to set
		 */
		public void setMode(String mode) {
			this.mode = mode;
		}
		/**
		 * @return the connectTime
		 */
		public int getConnectTime() {
			return connectTime;
		}
		/**
		 * @param connectTime the connectTime to set
		 */
		public void setConnectTime(int connectTime) {
			this.connectTime = connectTime;
		}
		/**
		 * @return the readTime
		 */
		public int getReadTime() {
			return readTime;
		}
		/**
		 * @param readTime the readTime to set
		 */
		public void setReadTime(int readTime) {
			this.readTime = readTime;
		}
		/**
		 * @return the shutdown
		 */
		public String getShutdown() {
			return shutdown;
		}
		/**
		 * @param shutdown the shutdown to set
		 */
		public void setShutdown(String shutdown) {
			this.shutdown = shutdown;
		}
		/**
		 * @return the writePolicy
		 */
		public String getWritePolicy() {
			return writePolicy;
		}
		/**
		 * @param writePolicy the writePolicy to set
		 */
		public void setWritePolicy(String writePolicy) {
			this.writePolicy = writePolicy;
		}
		/**
		 * @return the readPolicy
		 */
		public String getReadPolicy() {
			return readPolicy;
		}
		/**
		 * @param readPolicy the readPolicy to set
		 */
		public void setReadPolicy(String readPolicy) {
			this.readPolicy = readPolicy;
		}
		/**
		 * @return the protocolId
		 */
		public String getProtocolId() {
			return protocolId;
		}
		/**
		 * @param protocolId the protocolId to set
		 */
		public void setProtocolId(String protocolId) {
			this.protocolId = protocolId;
		}
		
		  /**
		 * @return the impClass
		 */
		public String getImpClass() {
			return impClass;
		}
		/**
		 * @param impClass the impClass to set
		 */
		public void setImpClass(String impClass) {
			this.impClass = impClass;
		}
		
		  /**
		 * @return the maxReadLength
		 */
		public String getMaxReadLength() {
			return maxReadLength;
		}
		/**
		 * @param maxReadLength the maxReadLength to set
		 */
		public void setMaxReadLength(String maxReadLength) {
			this.maxReadLength = maxReadLength;
		}
		/**
		  * 获取变长协议的解码器
		  */
	    @SuppressWarnings("unchecked")
		public ILengthDecode getLengthDecode()
	    {
		    Class decode = null;
		    ILengthDecode lengthDecodeImpl = null;
	    	if(lengthDecodeClass != null && lengthDecodeClass.trim().length() > 0)
	    	{
	      	  try
	      	  {	      		
				  decode = java.lang.Class.forName(lengthDecodeClass.trim());				 
				  lengthDecodeImpl = (ILengthDecode)decode.newInstance();
	      	  }
	      	  catch (Exception e)
	      	  {
				e.printStackTrace();
			  }
	    	}
	    	return lengthDecodeImpl;	    	
	    }
	    
	    /**
		  * 获取变长协议的编码器
		  */
	    @SuppressWarnings("unchecked")
		public ILengthEncode getLengthEncode()
	    {
		    Class encode = null;
		    ILengthEncode lengthEncode = null;
	    	if(lengthEncodeClass != null && lengthEncodeClass.trim().length() > 0)
	    	{
	      	  try
	      	  {
				  encode = java.lang.Class.forName(lengthEncodeClass.trim());
				  lengthEncode = (ILengthEncode)encode.newInstance();
	      	  }
	      	  catch (Exception e)
	      	  {
				e.printStackTrace();
			  }
	    	}
	    	return lengthEncode;
	    }
	    
		
	
}
