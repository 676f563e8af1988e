/*
 * Parses a JSON string with a nested object through JsonUtil.toMap and checks that a truncated one
 * raises SdkException with JSONPASE_ERROR.
 */
package com.renronia.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renronia.sdk.exception.ErrorCode;
import com.renronia.sdk.exception.SdkException;

import java.util.Map;

import org.junit.Test;

/** JsonUtil.toMap and its parse error. */
public class JsonUtilTest {

	@Test
	@SuppressWarnings("rawtypes")
	public void toMapAndParseError() {
		Map<String, Object> map = JsonUtil.toMap("{\"TxnCode\":\"BIWS506\",\"Body\":{\"Amt\":12}}");
		assertEquals("BIWS506", map.get("TxnCode"));
		// The literal 12 is boxed to Integer, so this passes only if toMap gives Amt as an
		// Integer, not a Long or Double.
		assertEquals(12, ((Map) map.get("Body")).get("Amt"));
		try {
			JsonUtil.toMap("{\"TxnCode\":");
			fail();
		} catch (SdkException e) {
			assertTrue(e.toString(), e.toString().endsWith("<" + ErrorCode.JSONPASE_ERROR.getCode() + ":" + ErrorCode.JSONPASE_ERROR.getMessage() + ">"));
		}
	}
}
