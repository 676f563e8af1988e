/*
 * Defines the mutable request event held in a Disruptor ring buffer, carrying the connection, raw
 * payload bytes and service name, plus the factory the ring buffer uses to pre-create events that
 * producers later fill through the setters.
 */
package com.renronia.service.queue;

import com.lmax.disruptor.EventFactory;

/**
 * RingBuffer 中的请求事件，以及由 RingBuffer 用来预先创建事件的事件工厂。
 */
public final class RequestEvent {
	private ConnectionInfo bean;

	private byte[] data;
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	private String serviceName;

	public ConnectionInfo getBean() {
		return bean;
	}

	public void setBean(ConnectionInfo bean) {
		this.bean = bean;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Stores the caller's array reference itself, so later changes to that array show through this
	 * event.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	public static final EventFactory<RequestEvent> FACTORY = new EventFactory<RequestEvent>() {

		private RequestEvent createEvent() {
			return new RequestEvent();
		}


		// The ring buffer calls this to fill its slots up front, and those events are then reused,
		// so each publish overwrites earlier values.
		public RequestEvent newInstance() {
			return new RequestEvent();
		}
	};
}
