/*
 * Runs one request on a handler's executor. It builds the named service class by reflection with
 * the request bytes, takes its response data, and writes that response to the socket channel held
 * by the context's "connector" attribute. If an exception gets past the three reflection catches,
 * it writes a fixed XML error reply with ReturnCode 999999 instead.
 */
package com.renronia.service.pool;

import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.imp.SocketWriteTask;
import com.renronia.container.util.common.ServiceHandler;
import com.renronia.service.queue.ConnectionInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 线程池任务实现 线程池方式
 */
public class ServiceTask implements Runnable {

	private static Log log = LogFactory.getLog(ServiceTask.class);

	private byte[] data = null;
	private String serviceName = null;
	private RequestContext context = null;

	/**
	 * The context must hold a ConnectionInfo under "connector" whose socket has a channel, because
	 * both the normal reply and the error reply write through it.
	 */
	public ServiceTask(RequestContext context, byte[] data, String serviceName) {
		this.data = data;
		this.serviceName = serviceName;
		this.context = context;

	}

	@Override
	public void run() {

		if (log.isInfoEnabled()) {
			log.info("新请求接入处理开始");
		}

		try {
			// With a null class name nothing runs and no reply is sent.
			if (serviceName != null) {
				try {
					// getConstructor needs a public constructor taking byte[].
					// NoSuchMethodException and InvocationTargetException are not caught by the
					// inner catches, so they fall through to the outer catch and produce the error
					// reply.
					ServiceHandler service = (ServiceHandler) Class.forName(serviceName).getConstructor(byte[].class).newInstance(data);
					// Null data skips the write, so the client gets no reply.
					if (data != null) {
						new SocketWriteTask(((ConnectionInfo) context.getAttribute("connector")).getSocket().getChannel(), service.getResponseData()).run();
					}
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("服务处理逻辑为空！");
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("服务处理异常", e);
			}
			// StringBuilder appends a null String as the text "null", so ReturnMsg carries "null".
			String rspMsg = null;
			String returnCode = "999999";
			StringBuilder ret = new StringBuilder();
			ret.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			ret.append("<service>\n");
			ret.append("<SYS_HEAD>\n");
			ret.append("<RET>\n");
			ret.append("<array>\n");
			ret.append("<ReturnCode>").append(returnCode).append("</ReturnCode>\n");
			ret.append("<ReturnMsg>").append(rspMsg).append("</ReturnMsg>\n");
			ret.append("</array>\n");
			ret.append("</RET>\n");
			ret.append("</SYS_HEAD>\n");
			ret.append("</service>\n");
			new SocketWriteTask(((ConnectionInfo) context.getAttribute("connector")).getSocket().getChannel(), ret.toString()).run();
		}

		if (log.isDebugEnabled()) {
			log.debug("服务处理结束！");
		}
	}

	private static void writeWithHeader(OutputStream out, byte[] xmlBytes) throws IOException {
		com.renronia.common.StreamUtils.write(out, xmlBytes, 8);
	}

	/**
	 * Pads the byte count to eight digits, so 345 bytes give "00000345".
	 */
	private static byte[] buildLengthHeader(byte[] data) {
		DecimalFormat df = new DecimalFormat("00000000");
		String head = df.format(data.length);
		return head.getBytes();
	}

	private static byte[] buildErrorXml(String errorCode, String errorMsg) {
		StringBuilder ret = new StringBuilder();
		ret.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		ret.append("<service>\n");
		ret.append("<SYS_HEAD>\n");
		ret.append("<RET>\n");
		ret.append("<array>\n");
		ret.append("<ReturnCode>").append(errorCode).append("</ReturnCode>\n");
		ret.append("<ReturnMsg>").append((String) null).append("</ReturnMsg>\n");
		ret.append("</array>\n");
		ret.append("</RET>\n");
		ret.append("</SYS_HEAD>\n");
		ret.append("</service>\n");
		return null;
	}

}
