/*
 * Checks that DataTools.getLength writes 0x0180FF7F as the big-endian bytes 01 80 FF 7F and reads
 * that head back unchanged.
 */
package com.renribex.esb.ftp.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataToolsTest {

	@Test
	public void lengthHeadsRoundTrip() {
		byte[] head = DataTools.getLength(4, 0x0180FF7F);
		assertArrayEquals(new byte[] { 0x01, (byte) 0x80, (byte) 0xFF, 0x7F }, head);
		assertEquals(0x0180FF7F, DataTools.getLength(0, head));
	}
}
