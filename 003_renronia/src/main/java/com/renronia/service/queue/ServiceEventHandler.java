/*
 * Acts as the Disruptor consumer for RequestEvents published by EsbRequestHandler. For each event
 * it builds the named service class by reflection with the event's bytes, takes its response data,
 * and writes it to the socket channel of the event's connection. Any exception is printed and
 * swallowed, so the consumer goes on to the next event.
 */
package com.renronia.service.queue;

import com.lmax.disruptor.EventHandler;
import com.renronia.container.protocol.imp.SocketWriteTask;
import com.renronia.container.util.common.ServiceHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * 事件处理器：消费者
 */
public final class ServiceEventHandler implements EventHandler<RequestEvent> {

	private void handle(RequestEvent event) throws Exception {
		OutputStream out = null;
		try {
			ServiceHandler service = (ServiceHandler) Class.forName(event.getServiceName()).newInstance();
			event.getData();
			byte[] responseData = service.getResponseData();
			DecimalFormat df = new DecimalFormat("00000000");
			String head = df.format(responseData.length);
			byte[] xmlByte = responseData;
			byte[] headByte = head.getBytes();
			byte[] retData = new byte[xmlByte.length+headByte.length];
			System.arraycopy(headByte, 0, retData, 0, headByte.length);
			System.arraycopy(xmlByte, 0, retData, headByte.length, xmlByte.length);
			com.renronia.common.StreamUtils.write(out,retData,8);
		}catch(Exception e){
		    e.printStackTrace();
	    }finally{
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Disruptor calls this once per published event in sequence order. Because exceptions are
	 * caught here, they never reach the Disruptor's exception handler.
	 */
	public void onEvent(RequestEvent event, long sequence, boolean endOfBatch) throws Exception {
		OutputStream out = null;
		try {
			// Like ServiceTask, this needs the service class to have a public constructor taking
			// byte[].
			ServiceHandler service = (ServiceHandler) Class.forName(event.getServiceName()).getConstructor(byte[].class).newInstance(event.getData());
			event.getData();
			byte[] responseData = service.getResponseData();
			// The zero pattern pads the byte count to eight digits, so 1234 gives "00001234", and
			// counts above 99999999 print with more digits.
			DecimalFormat df = new DecimalFormat("00000000");
			String head = df.format(responseData.length);
			byte[] xmlByte = responseData;
			// getBytes uses the platform default charset, and the digits are single ASCII bytes in
			// the usual charsets, so the header is eight bytes.
			byte[] headByte = head.getBytes();
			byte[] retData = new byte[xmlByte.length+headByte.length];
			System.arraycopy(headByte, 0, retData, 0, headByte.length);
			System.arraycopy(xmlByte, 0, retData, headByte.length, xmlByte.length);
			// The channel comes from the connector that EsbRequestHandler stored on the event, and
			// the response body is written to it.
			new SocketWriteTask(event.getBean().getSocket().getChannel(), xmlByte).run();
		}catch(Exception e){
		    e.printStackTrace();
	    }finally{
			if (out != null) {
				out.close();
			}
		}
	}

	private void writeWithHeader(OutputStream out, byte[] xmlBytes) throws IOException {
		DecimalFormat df = new DecimalFormat("00000000");
		String head = df.format(xmlBytes.length);
		
		byte[] headByte = head.getBytes();
		byte[] retData = new byte[xmlBytes.length+headByte.length];
		System.arraycopy(headByte, 0, retData, 0, headByte.length);
		System.arraycopy(xmlBytes, 0, retData, headByte.length, xmlBytes.length);
		com.renronia.common.StreamUtils.write(null,retData,8);
		
	}

	/**
	 * Gives the eight-digit length prefix for a payload, for example 56 bytes becomes "00000056".
	 */
	private static byte[] buildLengthHeader(byte[] data) {
		DecimalFormat df = new DecimalFormat("00000000");
		String head = df.format(data.length);
		return head.getBytes();
	}
}
