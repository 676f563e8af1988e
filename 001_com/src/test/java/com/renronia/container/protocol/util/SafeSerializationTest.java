/*
 * Checks SafeSerialization in three ways. A HashMap of a Long and a String round-trips and is
 * recognised as a serialized stream, plain text is not recognised as one, and a Date, a class
 * outside the allowed list, deserializes to null.
 */
package com.renronia.container.protocol.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

public class SafeSerializationTest {

	@Test
	public void objectComesBackAndPlainBytesAreNoStream() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("amount", 12L);
		map.put("name", "abc");
		byte[] bytes = SafeSerialization.serialize(map);
		assertTrue(SafeSerialization.isSerializedStream(bytes));
		assertEquals(map, SafeSerialization.deserialize(bytes));
		assertFalse(SafeSerialization.isSerializedStream("plain text".getBytes()));
	}

	@Test
	public void classOutsideTheListIsNotRead() {
		assertNull(SafeSerialization.deserialize(SafeSerialization.serialize(new Date(0L))));
	}
}
