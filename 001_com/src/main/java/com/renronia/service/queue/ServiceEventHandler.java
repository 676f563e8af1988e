/*
 * Handles each Disruptor dispatch event by creating the PayloadProvider class named in the event,
 * giving it the request, and writing its response back through FrameSender with an eight-digit
 * decimal length header in front. Any exception prints a stack trace and closes the event's output
 * stream in place of a reply.
 */
package com.renronia.service.queue;

import com.lmax.disruptor.EventHandler;
import com.renronia.common.FrameSender;
import com.renronia.container.util.common.PayloadProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;

public final class ServiceEventHandler implements EventHandler<DispatchEvent> {

	private void handleEvent(DispatchEvent event) throws Exception {
		try {
			// A new provider is built for every event, so no provider state carries between
			// requests; the named class needs an accessible no-argument constructor.
			PayloadProvider provider = (PayloadProvider) Class.forName(event.getHandlerClassName()).newInstance();
			provider.setRequest(event.getRequest());
			byte[] bs = provider.getResponseData();
			byte[] lenBytes = lengthPrefix(bs);
			// For a 42-byte body the header is "00000042" and the frame is 50 bytes.
			byte[] frame = new byte[lenBytes.length + bs.length];
			System.arraycopy(lenBytes, 0, frame, 0, lenBytes.length);
			System.arraycopy(bs, 0, frame, lenBytes.length, bs.length);

			FrameSender.send(event.getOutputStream(), frame, 8);
		} catch (Exception e) {
			e.printStackTrace();
			// Guarding null keeps close from throwing inside the catch.
			if (event.getOutputStream() != null) {
				event.getOutputStream().close(); // no reply: the requester sees the stream end
			}
			return;
		}
	}

	/**
	 * Disruptor invokes this once per event; the sequence and batch flag do not affect the reply.
	 */
	public final void onEvent(DispatchEvent event, long seq, boolean endOfBatch) throws Exception {
		handleEvent(event);
	}

	private void writeFrame(OutputStream out, byte[] body) throws IOException {

		DecimalFormat lengthFormat = new DecimalFormat("00000000");
		byte[] lenBytes = lengthFormat.format(body.length).getBytes();
		byte[] frame = new byte[lenBytes.length + body.length];
		System.arraycopy(lenBytes, 0, frame, 0, lenBytes.length);
		System.arraycopy(body, 0, frame, lenBytes.length, body.length);
		FrameSender.send(null, frame, 8);
	}

	// Eight-digit, zero-padded decimal length header for a frame body.
	private static byte[] lengthPrefix(byte[] body) {
		// A body of 100,000,000 bytes or more yields a header longer than eight digits.
		DecimalFormat lengthFormat = new DecimalFormat("00000000");
		return lengthFormat.format(body.length).getBytes();
	}
}
