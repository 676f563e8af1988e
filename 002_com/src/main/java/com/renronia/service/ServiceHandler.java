/*
 * Routes one incoming request to a processing pool chosen by its service id. When run as a task,
 * it decodes the raw bytes with the terminal encoding to read the service id, then puts that id
 * and the socket channel into a fresh context. The static process then looks up the pool id for
 * the service. Depending on the core config "esb.server.handler", it either submits a PoolHandler
 * to that pool's executor or publishes an event into that pool's Disruptor ring buffer. Callers of
 * the static process must already have set "serviceId" and the connector channel in the context.
 * Failures are logged and never rethrown.
 */
package com.renronia.service;

import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.renronia.common.PoolManager;
import com.renronia.common.TCPDataHandler;
import com.renronia.container.core.sclite.IBaseContext;
import com.renronia.container.sclite.ContextConstants;
import com.renronia.container.sclite.ScliteFactory;
import com.renronia.service.pool.PoolHandler;
import com.renronia.service.queue.QueueEvent;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 服务执行处理
 *
 */
public class ServiceHandler implements Runnable{
	private static Log log = LogFactory.getLog(ServiceHandler.class);
	
	/**
	 * Raw request bytes, processed by run on whichever thread executes this task.
	 */
	byte[] data = null;
	/**
	 * Stays null with the one-argument constructor, so the context's connector is then null and
	 * any reply has no channel to go to.
	 */
	SocketChannel channel = null;
	public ServiceHandler(byte[] data){
		this.data = data;
	}

	public ServiceHandler(byte[] data, SocketChannel channel){
		this.data = data;
		this.channel = channel;
	}
	
	private void process(byte[] data){
		// Each request gets its own context from the pool; it carries the request's state to the
		// pool or queue path.
		IBaseContext context = ScliteFactory.getContextPool().create();
		// The whole payload is decoded to a string only so that the service id can be extracted
		// from it.
		context.setLocalizedValue("serviceId", TCPDataHandler.getServiceId(new String(data, Charset.forName(PoolManager.getInstance().getTerminalEncoding()))));
		context.setLocalizedValue(ContextConstants.CONNECTOR, channel);
		process(context, data);
	}
	/**
	 * 服务处理
	 * @param context
	 * @param data
	 */
	public static void process(IBaseContext context, byte[] data){
		if (log.isInfoEnabled())
			log.info("[ESBServer]\u65b0\u8bf7\u6c42\u63a5\u5165\u5904\u7406\u5f00\u59cb");
		// If the context has no id, this is null, getServicePool returns null and the routing
		// error below is logged.
		String serviceId = (String)context.getLocalizedValue("serviceId");
		try{
			//根据服务ID取得服务处理池ID
			String serviceHandler = getServicePool(serviceId);
			//线程池方式处理
			if(PoolManager.getInstance().coreConfigs.get("esb.server.handler").equals(PoolManager.HANDLER_POOL)){
				if(serviceHandler!=null){
					
					PoolManager.getExecutorService(serviceHandler);
					// The task receives the service class name that the pool id maps to.
					PoolManager.getExecutorService(serviceHandler).execute(new PoolHandler(context,data,PoolManager.getInstance().getService(serviceHandler)));
				}else{
					//服务路由出错
					if (log.isErrorEnabled())
						log.error("\u670d\u52a1\u8def\u7531\u5931\u8d25\uff01");
				}
				
			}
			//队列方式处理
			if(PoolManager.getInstance().coreConfigs.get("esb.server.handler").equals(PoolManager.HANDLER_QUEUE)){
				if(serviceHandler != null){
					Disruptor<QueueEvent> disruptor=PoolManager.getDisruptor(serviceHandler);
					
					// The channel is read back from the context, so both entry points must have
					// set the connector key.
					product(disruptor.getRingBuffer(),data,serviceHandler,(SocketChannel)context.getLocalizedValue(ContextConstants.CONNECTOR));
				}else{
					//服务路由出错
					if (log.isErrorEnabled())
						log.error("\u670d\u52a1\u8def\u7531\u5931\u8d25\uff01");
				}
			}
			
			
		}catch(Exception e){
			if (log.isErrorEnabled())
				log.error("\u670d\u52a1\u5904\u7406\u5f02\u5e38",e);
		}
		if (log.isDebugEnabled())
			log.debug("\u670d\u52a1\u5904\u7406\u7ed3\u675f\uff01");
	}
	
	
	/**
	 * Claims the next ring slot, fills it, and publishes it in finally so the claimed sequence is
	 * released even if filling throws; an unpublished sequence would stall the consumers behind
	 * it.
	 */
	public static void product(RingBuffer<QueueEvent> ringBuffer,byte[] msgData,String serviceImp,SocketChannel channel){
		long sequence=ringBuffer.next();
		try{
			QueueEvent event = ringBuffer.get(sequence);
			event.setServiceName(PoolManager.getInstance().getHandler(serviceImp).getServiceName());
			event.setMsgData(msgData);
			event.setChannel(channel);
		}finally{
			ringBuffer.publish(sequence);
		}
	}
	
	/**
	 * 根据服务ID取得服务处理池ID
	 * @param serviceId
	 * @return 服务处理池ID
	 * @throws IOException
	 */
	private static String getServicePool(String serviceId) throws IOException {
		if(log.isDebugEnabled()){
			log.debug(new StringBuilder("\u5f53\u524d\u8def\u7531\u670d\u52a1id\u4e3a[").append(serviceId).append("]").toString());
		}
		// A null id short-circuits to null rather than querying the relation table.
		if(serviceId!=null){
			try{
				// Any exception during lookup becomes null, which callers treat as a routing
				// failure.
				return PoolManager.getInstance().getRelation(serviceId).getPoolId();
			}catch(Exception e){
				log.error("not find serviceID implements class",e);
				return null;
			}
		}else{
			return null;
		}
	}

	@Override
	public void run() {
		// Uses the bytes given to the constructor; the channel reaches process through the field.
		process(data);
		
	}

}
