/*
 * Sends one message over a SocketChannel as a length-prefixed frame, as a Runnable for a worker
 * thread. run turns a byte array or String into bytes, prepends a four-byte big-endian length, and
 * writes the frame while holding the channel's monitor. Null, empty or other message types are
 * only logged.
 */
package com.renronia.container.protocol.imp;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.renronia.container.util.common.MessageFormatter;

/**
 * socket 线程处理对象
 *
 *
 */
public class SocketWriteTask implements Runnable {
	
	private static final Log log = LogFactory.getLog(SocketWriteTask.class);

    private SocketChannel channel;
      
    private Object message;
    
    public SocketWriteTask(SocketChannel client, Object requestMessage){
    	channel = client;
        message = requestMessage;
    }
    
    /**
     * 处理socket请求对象
     */
	public void run(){
    	try{
    		//获取请求数据
    		byte[]  requestMessageByteData = null;
        	if(message instanceof byte[])
        		requestMessageByteData = (byte[])message;
        	else if(message instanceof String)
        		requestMessageByteData = ((String)message).getBytes();
        	if (requestMessageByteData!=null&&requestMessageByteData.length!=0) {
            	if(log.isDebugEnabled()){
            		log.debug(MessageFormatter.dump(requestMessageByteData));
            	}
            	//写入数据：四个字节的长度 + 数据内容
            	ByteBuffer data = ByteBuffer.allocate(requestMessageByteData.length + 4);
            			
            	// A 10-byte payload gives a 14-byte buffer: the int 10, then the payload.
            	data.putInt(requestMessageByteData.length);
            	data.put(requestMessageByteData);
        		data.flip();
        		synchronized(channel){
        			// One write call may send only part of the buffer, so the loop repeats until
        			// nothing remains.
        			while (data.hasRemaining()) {
        				channel.write(data);
        			}
        		}
			}else{
				log.info("客户端发送的数据为空");
			}		
		} catch (Exception e) {
			log.error("客户端发送数据失败：["+e.getMessage()+"]",e);
		}
    	            
    }

  
}
