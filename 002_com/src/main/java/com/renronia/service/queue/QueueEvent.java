/*
 * Mutable ring-buffer slot for one request, carrying the service name, the request bytes and the
 * channel that receives the reply.
 */
package com.renronia.service.queue;

import com.lmax.disruptor.EventFactory;

import java.nio.channels.SocketChannel;

/**
 * Disruptor 中的请求事件：服务类名、请求数据和请求来自的连接（回复写回此连接）。
 */
public class QueueEvent {
	private String serviceName;

	private byte[] msgData;

	private SocketChannel channel;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public byte[] getMsgData() {
		return msgData;
	}

	public void setMsgData(byte[] msgData) {
		this.msgData = msgData;
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public void setChannel(SocketChannel channel) {
		this.channel = channel;
	}

	/**
	 * Disruptor calls this to preallocate every slot; slots are reused, so each publish must set
	 * all three fields.
	 */
	public static final EventFactory<QueueEvent> EVENT_FACTORY = new EventFactory<QueueEvent>() {
		public QueueEvent newInstance() {
			return new QueueEvent();
		}
	};
}
