/*
 * Checks that a HashMap survives serialize and deserialize, and that isSerialized rejects plain
 * text bytes. A serialized String must come back from deserialize as the same bytes.
 */
package com.renronia.container.protocol.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class PayloadCodecTest {

	@Test
	public void objectComesBackAndPlainBytesAreNoStream() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("amount", 12L);
		map.put("name", "abc");
		byte[] bytes = PayloadCodec.serialize(map);
		assertTrue(PayloadCodec.isSerialized(bytes));
		assertEquals(map, PayloadCodec.deserialize(bytes));
		assertFalse(PayloadCodec.isSerialized("plain text".getBytes()));
		byte[] plain = PayloadCodec.serialize("plain text");
		assertArrayEquals(plain, (byte[]) PayloadCodec.deserialize(plain));
	}
}
