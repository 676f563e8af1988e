/*
 * Collects incoming bytes and splits them into frames, each prefixed by a 4-byte big-endian
 * length. append adds bytes and calls check repeatedly; check hands each complete frame, minus its
 * first byte, to a ServiceHandler on the executor along with the channel. Bytes past a frame are
 * kept for the next call.
 */
package com.renronia.container.protocol.imp;

import com.renronia.service.ServiceHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

public class ClientKeyObj {
	ByteBuffer buffer = ByteBuffer.allocate(512);
	ByteArrayOutputStream temp = new ByteArrayOutputStream();
	boolean isCertified = false;
	int index = 0;
	ExecutorService readThreadpool = null;
	int len = 0;
	SocketChannel channel = null;
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public ClientKeyObj() {
		buffer.get();
	}

	public ClientKeyObj(ExecutorService threadpool) {
		buffer.get();
		this.readThreadpool = threadpool;
	}

	public void append(byte[] in) throws IOException {
		temp.write(in);
		len += in.length;
		if (len > 4) {
			while (check())
				;
		}
	}

	/**
	 * Extracts one length-prefixed frame from the buffered bytes if complete;
	 * returns true when further bytes remain to be parsed.
	 */
	boolean check() {
		if (temp.size() < 4)
			return false;
		byte[] tempb = temp.toByteArray();
		// Big-endian length: bytes 0,0,0xAA,0x68 give 0xAA68 = 43624, the payload size after the
		// 4-byte prefix.
		int dl = readInt(tempb);
		if (tempb.length >= (dl + 4)) {
			byte[] data = new byte[dl];
			System.arraycopy(tempb, 4, data, 0, dl);
			// The handler receives the payload without its first byte.
			byte[] r = Arrays.copyOfRange(data, 1, data.length);
			readThreadpool.execute(new ServiceHandler(r, channel));
			temp = new ByteArrayOutputStream();
			len = 0;
			// Leftover bytes begin the next frame; returning true makes append's loop try to parse
			// them too.
			if(tempb.length>(dl+4)){
				len = tempb.length-dl-4;
				temp.write(tempb,dl+4,len);
				return true;
			}
		}
		return false;
	}

	public static final int readInt(byte[] in) {
		int intValue = 0;
		for (int i = 0; i < 4; i++)
			intValue |= (in[i] & 0xFF) << (8 * (3 - i));
		return intValue;
	}

	boolean parseAuthInfo(byte[] msg) {
		return true;
	}

	public static void main(String[] args) {
		PrintStream out = System.out;
		out.println(readInt(new byte[]{0,0,(byte) 0xAA,0x68}));
	}

}
