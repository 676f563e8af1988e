package com.renribex.esb.ftp.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataToolsTest {

	@Test
	public void lengthHeadsRoundTrip() throws Exception {
		byte[] head = DataTools.getLength(4, 0x0180FF7F);
		assertArrayEquals(new byte[] { 0x01, (byte) 0x80, (byte) 0xFF, 0x7F }, head);
		assertEquals(0x0180FF7F, DataTools.getLenth(0, head));
		assertEquals(1024 * 1024 + 1, DataTools.getLenth(0, DataTools.getLength(4, 1024 * 1024 + 1)));
		assertEquals("00000123", new String(DataTools.getASCIILength(8, 123, "GBK"), "GBK"));
	}

	@Test
	public void hexRoundTrip() {
		byte[] data = { 0x00, 0x0F, 0x7F, (byte) 0x80, (byte) 0xFF };
		assertEquals("000f7f80ff", DataTools.bytesToHesString(data));
		assertArrayEquals(data, DataTools.hesStrToByte(DataTools.bytesToHesString(data)));
	}
}
