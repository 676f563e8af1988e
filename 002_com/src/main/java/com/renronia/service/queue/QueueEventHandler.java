/*
 * Consumes ring buffer events that ServiceHandler.product publishes in queue mode. For each event,
 * it instantiates the service class by name, executes it on the message bytes, and sends the
 * result back through ClientHandle on the event's channel. Any exception is turned into the shared
 * XML error reply from PoolHandler instead.
 */
package com.renronia.service.queue;

import com.lmax.disruptor.EventHandler;
import com.renronia.common.TCPDataHandler;
import com.renronia.container.protocol.imp.ClientHandle;
import com.renronia.service.Service;
import com.renronia.service.pool.PoolHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class QueueEventHandler implements EventHandler<QueueEvent> {

	@Override
	public void onEvent(QueueEvent event, long sequence, boolean endOfBatch)
			throws Exception {
		byte[] resdata;
		OutputStream os = null ;
		
		try{
			Service service=(Service)Class.forName(event.getServiceName()).newInstance();
			resdata=service.execute(event.getMsgData());
			
			
			new ClientHandle(event.getChannel(), resdata).run();
		}catch(Exception e){
			e.printStackTrace();
			// Also reached when ClientHandle itself throws, so the channel may then get a second
			// write carrying the error.
			new ClientHandle(event.getChannel(), PoolHandler.getFailedData("999999", e.getMessage())).run();
		}finally{
			if(os != null){
				os.close();
			}
		}
	}
	
	private void writeContent(OutputStream os, byte[] resdata) throws IOException {
		// The body is prefixed with its length as eight digits, e.g. 42 bytes gives "00000042"
		// plus the body, making 50 bytes in all.
		byte[] head = getReqHead(resdata);
		byte[] retData = new byte[resdata.length + head.length];
		System.arraycopy(head, 0, retData, 0, head.length);
		System.arraycopy(resdata, 0, retData, head.length, resdata.length);
		TCPDataHandler.writeBylength(os,retData,8);
	}
	
	/**
	 * 获取报文头
	 * @param data
	 * @return
	 */
	private byte[] getReqHead(byte[] data){
		DecimalFormat df = new DecimalFormat("00000000");
		String len = df.format(data.length);
		return len.getBytes();
	}
}
