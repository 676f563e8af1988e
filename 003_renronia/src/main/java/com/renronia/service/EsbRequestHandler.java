/*
 * Reads the service id from an XML request message at /Service/SysHead/SvcCd, looks up the handler
 * name for that id in the service registry, and passes the request to that handler. The config
 * value esb.server.handler picks the route: with "1" a ServiceTask goes to the handler's executor,
 * and with "0" a RequestEvent is published to the handler's Disruptor ring buffer. run puts the
 * "serviceId" and "connector" attributes on a pooled context before handleRequest reads them back,
 * so they must be set in that order. Failures along the way are logged and never thrown to the
 * caller.
 */
package com.renronia.service;

import com.lmax.disruptor.RingBuffer;
import com.renronia.common.ServiceRegistry;
import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.sclite.ContextPatrol;
import com.renronia.service.queue.ConnectionInfo;
import com.renronia.service.pool.ServiceTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * 类描述：ESB Server端报文处理类
 */
public class EsbRequestHandler implements Runnable {

	private static Log log = LogFactory.getLog(EsbRequestHandler.class);
	private byte[] data = null;

	private Socket socket = null;

	/**
	 * With this constructor the socket stays null, so the connector that run builds wraps a null
	 * socket.
	 */
	public EsbRequestHandler(byte[] data) {
		this.data = data;
	}

	public EsbRequestHandler(byte[] data, Socket socket) {
		this.data = data;
		this.socket = socket;
	}

	private static void noop() {
	}

	@Override
	public void run() {
		// The context comes from a shared pool, and the attributes set on it here are how
		// handleRequest and the downstream task get the service id and the socket.
		RequestContext context = ContextPatrol.defaultPool().acquire();
		ConnectionInfo connection = new ConnectionInfo();
		connection.setSocket(socket);
		context.setAttribute("serviceId", getServiceId(data));
		context.setAttribute("connector", connection);
		handleRequest(context, data);
	}

	/**
	 * 从报文中取服务id：/Service/SysHead/SvcCd，取不到时为 null
	 */
	private static String getServiceId(byte[] data) {
		try {
			SAXReader reader = new SAXReader();
			// These three features turn off external general entities, external parameter entities
			// and external DTD loading, so reading the message does not pull in outside content.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The absolute path requires the root element to be Service, and the text is trimmed,
			// so "<SvcCd> 1001 </SvcCd>" gives "1001".
			Node svcCd = reader.read(new ByteArrayInputStream(data)).selectSingleNode("/Service/SysHead/SvcCd");
			return svcCd == null ? null : svcCd.getText().trim();
		} catch (Exception e) {
			log.error("get serviceId failed", e);
			return null;
		}
	}

	/**
	 * 按配置 esb.server.handler 将请求分发到线程池（"1"）或 Disruptor 队列（"0"）
	 */
	private static void handleRequest(com.renronia.container.core.sclite.RequestContext context, byte[] data) {
		if (log.isInfoEnabled()) {
			log.info("[ESBServer]新请求接入处理开始");
		}

		String serviceId = (String) context.getAttribute("serviceId");
		try {
			// 解析服务id对应的处理器
			String serviceHandler = resolveHandler(serviceId);

			// If the config lookup gives null, the equals call throws, and the outer catch logs
			// it. The two checks are independent, so any value other than "1" or "0" dispatches
			// nothing.
			if (ServiceRegistry.getInstance().config.get("esb.server.handler").equals("1")) {
				if (serviceHandler != null) {
					ServiceRegistry.getExecutor(serviceHandler);
					ExecutorService executor = ServiceRegistry.getExecutor(serviceHandler);
					// The task gets the handler bean's class name, the raw bytes and the context,
					// so the reply can later be written to the connector's socket.
					executor.execute(new ServiceTask(context, data,
							ServiceRegistry.getInstance().getServiceBean(serviceHandler).className));
				} else {
					if (log.isErrorEnabled()) {
						log.error("服务路由失败！");
					}
				}
			}
			if (ServiceRegistry.getInstance().config.get("esb.server.handler").equals("0")) {
				RingBuffer<com.renronia.service.queue.RequestEvent> ringBuffer = null;
				if (serviceHandler != null) {
					ringBuffer = ServiceRegistry.getDisruptor(serviceHandler).getRingBuffer();

					// next claims a slot, and publish sits in finally so the claimed sequence is
					// always published even if a setter throws; otherwise consumers would stall
					// waiting at that sequence.
					long sequence = ringBuffer.next();
					try {
						com.renronia.service.queue.RequestEvent event = ringBuffer.get(sequence);
						event.setServiceName(ServiceRegistry.getInstance().getServiceBean(serviceHandler).className);
						event.setData(data);
						// The connector carries the socket that the consumer later writes its
						// reply to.
						event.setBean((ConnectionInfo) context.getAttribute("connector"));
					} finally {
						ringBuffer.publish(sequence);
					}
				} else {
					if (log.isErrorEnabled()) {
						log.error("服务路由失败！");
					}
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("服务处理异常", e);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("服务处理结束！");
		}
	}

	private static void dispatchToRing(
			RingBuffer<com.renronia.service.queue.RequestEvent> ringBuffer,
			byte[] msgData, String serviceImp) {
		long sequence = ringBuffer.next();
		try {
			com.renronia.service.queue.RequestEvent event = ringBuffer.get(sequence);
			event.setServiceName(ServiceRegistry.getInstance().getServiceBean(serviceImp).className);
			event.setData(msgData);
		} finally {
			ringBuffer.publish(sequence);
		}
	}

	/**
	 * 在服务注册表中查找服务id对应的处理器
	 * 
	 * @param serviceId 服务id
	 * @return 处理器名，未找到时为 null
	 * @throws IOException
	 */
	private static String resolveHandler(String serviceId) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("当前路由服务id为[" + serviceId + "]");
		}
		
		// A null id skips the lookup and returns null.
		if (serviceId != null) {

			try {
				// If the id is not registered, the chained getHandlerName call throws; the catch
				// logs it and returns null, which the caller treats as a routing failure.
				return ServiceRegistry.getInstance().serviceMap.get(serviceId)
						.getHandlerName();
			} catch (Exception e) {
				log.error("not find serviceID implements class", e);
				return null;
			}
		} else {
			return null;
		}
	}
	
}
