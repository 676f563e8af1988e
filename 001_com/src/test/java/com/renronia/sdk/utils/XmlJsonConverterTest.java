/*
 * Round-trips a JSON request through EsbXmlClient.toXml and XmlJsonConverter.xmlToJson. It also
 * checks that malformed JSON raises an SdkException carrying JSONPASE_ERROR, and that
 * CommonUtils.generateRandomDigits spreads the ten digits evenly.
 */
package com.renronia.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renronia.sdk.exception.ErrorCode;
import com.renronia.sdk.exception.SdkException;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class XmlJsonConverterTest {

	@Test
	public void jsonToEsbXmlAndBackKeepsBodyFieldsAndBadJsonIsRefused() {
		JSONObject request = new JSONObject();
		request.put("AgreeNo", "N010000022");
		request.put("BussTypeNo", "100118");
		request.put("CnsmrSeqNo", "P666662018020134112653");
		request.put("TranAmount", 100);
		// The quotes, ampersand and angle brackets must survive XML escaping and come back
		// unchanged.
		request.put("TranRemark", "A&B <\"C\">");
		JSONObject item = new JSONObject();
		item.put("TranSeqNo", "341126532216613231");
		JSONArray items = new JSONArray();
		items.add(item);
		request.put("TranItemArray", items);

		String xml = EsbXmlClient.toXml(request);
		Map<String, Object> back = JsonUtils.parseMapSafe(new String(XmlJsonConverter.xmlToJson(xml.getBytes())));
		assertEquals("N010000022", back.get("AgreeNo"));
		assertEquals("100118", back.get("BussTypeNo"));
		// The number 100 is expected back as the string "100".
		assertEquals("100", back.get("TranAmount"));
		assertEquals("A&B <\"C\">", back.get("TranRemark"));
		// CnsmrSeqNo is expected back under the key ConsumerSeqNo.
		assertEquals("P666662018020134112653", back.get("ConsumerSeqNo"));
		assertEquals("341126532216613231", ((JSONArray) back.get("TranItemArray")).getJSONObject(0).get("TranSeqNo"));

		try {
			// The JSON is cut short, so the exception's toString must end in <code:message> for
			// JSONPASE_ERROR.
			JsonUtils.parseMapSafe("{\"AgreeNo\":");
			fail();
		} catch (SdkException e) {
			assertTrue(e.toString().endsWith("<" + ErrorCode.JSONPASE_ERROR.getCode() + ":" + ErrorCode.JSONPASE_ERROR.getMessage() + ">"));
		}
	}

	@Test
	public void randomDigitsDrawEveryDigitAlike() {
		int[] counts = new int[10];
		// 2000 draws of 6 digits give 12000 digits, about 1200 per digit. Requiring more than 800
		// for each digit catches a skewed or missing digit, and the failure message shows all the
		// counts.
		for (int i = 0; i < 2000; i++) {
			for (char c : CommonUtils.generateRandomDigits(6).toCharArray()) {
				counts[c - '0']++;
			}
		}
		for (int count : counts) {
			assertTrue(Arrays.toString(counts), count > 800);
		}
	}
}
