/*
 * Exercises SDK helpers without a gateway. JsonAndXml2DataUtil turns a camel-case JSON request
 * into the ESB XML tree and posts bytes to SdkConfig.destUri, RenroNiaJsonUtils reports bad JSON
 * as an SdkException with code 1004, and ObjectHelper round-trips objects through byte arrays. The
 * XML checks use XPath on the parsed result, so they pin the element layout: header fields under
 * SYS_HEAD and LOCAL_HEAD, business fields under BODY, and array items as repeated struct
 * children. The send check points destUri at a local JDK HttpServer on a free port for one call.
 */
package com.renronia.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.renronia.container.core.sclite.trans.PropertyBean;
import com.renronia.container.core.sclite.trans.PropertyType;
import com.renronia.container.util.common.ObjectHelper;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.sdk.exception.SdkException;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/** JSON to ESB XML and its send, JSON parsing errors, object serialization. */
public class CodecsAndHelpersTest {

	@Test
	public void jsonBecomesEsbXmlAndIsSentToTheConfiguredAddress() throws Exception {
		// The 17-character TxnTime 20240102030405006 is split by the converter, its first 8
		// characters going to TRAN_DATE and the remaining 9 to TRAN_TIMESTAMP; Remark holds < and
		// & to prove they are escaped and read back intact.
		JSONObject json = JSONObject.parseObject("{\"ApplicationID\":\"APP0001\",\"RsaSign\":\"s\",\"BussTypeNo\":\"100118\","
				+ "\"TxnTime\":\"20240102030405006\",\"SdkSeid\":\"SE1\",\"Remark\":\"a<b&c\","
				+ "\"TranItemArray\":[{\"TranSeqNo\":\"341\"},{\"TranSeqNo\":\"342\"}]}");
		String xml = JsonAndXml2DataUtil.jsonToXml(json);
		Document doc = DocumentHelper.parseText(xml);
		assertEquals("100118", doc.valueOf("/service/BODY/BUSS_TYPE_NO"));
		assertEquals("a<b&c", doc.valueOf("/service/BODY/REMARK"));
		assertEquals("342", doc.valueOf("/service/BODY/TRAN_ITEM_ARRAY/struct[2]/TRAN_SEQ_NO"));
		assertEquals("20240102", doc.valueOf("/service/SYS_HEAD/TRAN_DATE"));
		assertEquals("030405006", doc.valueOf("/service/SYS_HEAD/TRAN_TIMESTAMP"));
		assertEquals("SE1", doc.valueOf("/service/LOCAL_HEAD/SDK_SEID"));
		// The union XPath must match nothing, so ApplicationID and RsaSign are left out of the XML
		// entirely rather than renamed.
		assertNull(doc.selectSingleNode("//APPLICATION_ID | //RSA_SIGN"));

		// a local endpoint that answers with the size and content type of what it got
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/esb", ex -> {
			byte[] out = (ex.getRequestBody().readAllBytes().length + " " + ex.getRequestHeaders().getFirst("Content-Type"))
					.getBytes("UTF-8");
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		});
		server.start();
		try {
			// destUri is a static setting, shared with any later code in the same JVM.
			SdkConfig.destUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/esb";
			byte[] body = xml.getBytes("UTF-8");
			// The server echoes the byte count and Content-Type it received, so this asserts that
			// send posts the whole body with its length unchanged and labels it application/json.
			assertEquals(body.length + " application/json", JsonAndXml2DataUtil.send(body));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void malformedJsonGivesJsonParseError() {
		assertEquals("v", RenroNiaJsonUtils.getMapObj("{\"k\":\"v\"}").get("k"));
		try {
			RenroNiaJsonUtils.getMapObj("{\"k\":");
			fail("no exception");
		} catch (SdkException e) {
			// The exception's toString ends with the code and message in angle brackets, here code
			// 1004 with the JSON parse error text.
			assertTrue(e.toString(), e.toString().endsWith("<1004:JSON解析错误>"));
		}
	}

	@Test
	public void objectHelperSerializesAndRecognises() throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("amount", 12);
		map.put("name", "x");
		byte[] bytes = ObjectHelper.objectToByteArray(map);
		// A HashMap goes through Java serialization and is recognised as such; a String is written
		// as its plain UTF-8 bytes, which isSerializableByte rejects, and a byte array comes back
		// with the same contents.
		assertTrue(ObjectHelper.isSerializableByte(bytes));
		assertEquals(map, ObjectHelper.byteArrayToObject(bytes));
		byte[] text = ObjectHelper.objectToByteArray("报文");
		assertArrayEquals("报文".getBytes("UTF-8"), text);
		assertFalse(ObjectHelper.isSerializableByte(text));
		assertArrayEquals(text, ObjectHelper.objectToByteArray(text));
		assertEquals("java.util", ObjectHelper.getPackageName(HashMap.class));
	}

	@Test
	public void objectHelperReadsClassesThroughTheGivenLoader() throws Exception {
		// With a null parent this loader sees only the two code-source locations and the JDK, so
		// the classes it loads are distinct from the test's own PropertyBean and PropertyType.
		URLClassLoader loader = new URLClassLoader(new URL[] { PropertyBean.class.getProtectionDomain().getCodeSource().getLocation(),
				PropertyType.class.getProtectionDomain().getCodeSource().getLocation() }, null);
		Class<?> type = loader.loadClass(PropertyType.class.getName());
		Object bean = loader.loadClass(PropertyBean.class.getName()).getConstructor(String.class, String.class, type, int.class)
				.newInstance("amount", "12", type.getEnumConstants()[1], 0);
		Object back = ObjectHelper.byteArrayToObject(ObjectHelper.objectToByteArray(bean), loader);
		// Reading back with the given loader must resolve the class in that loader, not in the
		// caller's.
		assertEquals(loader, back.getClass().getClassLoader());
		loader.close();
	}
}
