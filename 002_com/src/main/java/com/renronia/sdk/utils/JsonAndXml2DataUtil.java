/*
 * Turns a fastjson object into an XML service envelope and posts it over HTTP. jsonToXml opens the
 * envelope and calls json2Xml, which walks the object recursively. Through packer, json2Xml sorts
 * each scalar into one of four shared buffers, which jsonToXml then wraps in SYS_HEAD, APP_HEAD,
 * LOCAL_HEAD and BODY. Key names are turned from camel case into upper snake case by getOpenWords
 * and doTransESB, and values pass through escapeXml. send writes the resulting bytes to the
 * configured endpoint and returns the reply as text.
 */
package com.renronia.sdk.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renronia.sdk.common.SdkConfig;
import java.io.ByteArrayOutputStream;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonAndXml2DataUtil {
	private static final Log log = LogFactory.getLog(JsonAndXml2DataUtil.class);
	
	/**
	 * Posts the bytes to SdkConfig.destUri and returns the whole reply decoded as UTF-8. Enabling
	 * output makes HttpURLConnection use POST. The header declares JSON even for the XML built by
	 * jsonToXml. Only a 60-second read timeout is set; no connect timeout is set here.
	 */
	public static String send(byte[] requestBody) throws Exception {
		HttpURLConnection conn = null;
		URL url = new URL(SdkConfig.destUri);

		conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setReadTimeout(60000);
		conn.setRequestProperty("Content-Type", "application/json");

		OutputStream out = conn.getOutputStream();
		out.write(requestBody);

		// Asking for the input stream completes the request and waits for the reply. For an HTTP
		// error status this call throws, so an error reply's body is not returned.
		BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int count = 0;
		byte[] byteArray = new byte[1024];
		byte[] buffer = new byte[1024];
		while ((count = bis.read(buffer)) != -1) {
			bos.write(buffer, 0, count);
		}
		byteArray = bos.toByteArray();

		bos.close();
		bis.close();
		conn.disconnect();
		return new String(byteArray, "UTF-8");
	}
	public static void main(String[] args) throws Exception {
		JSONObject json=JSONObject.parseObject("{\"AgreeNo\":\"N010000022\",\"ApiVersionNo\":\"1.0.6\",\"AppAccessToken\":\"YOUR_APP_ACCESS_TOKEN\",\"ApplicationID\":\"YOUR_APPLICATION_ID\",\"BussTypeNo\":\"100118\",\"CnsmrSeqNo\":\"P666662018020134112653\",\"RequestMode\":\"sdk\",\"SDKType\":\"api\",\"SdkSeid\":\"2448HQ-PAB37339\",\"SdkVersionNo\":\"1.0.6\",\"TxnClientNo\":\"600103546075\",\"TxnCode\":\"BIWS506\",\"TxnTime\":\"20180201155124000\",\"ValidTerm\":\"20170801\"}");
		System.out.println(json);
		JSONArray ja=new JSONArray();
		JSONObject j=new JSONObject();
		j.put("TranSeqNo", "341126532216613231");
		ja.add(j);
		// The array makes json2Xml emit a TRAN_ITEM_ARRAY element with attr="array", holding one
		// struct that contains TRAN_SEQ_NO.
		json.put("TranItemArray", ja);
		String jsonToXml = jsonToXml(json);
		System.out.println(jsonToXml);
		String send = send(jsonToXml.getBytes());
		System.out.println(send);
	}
	
	/**
	 * Builds the complete XML document for one request. The input is changed: json2Xml removes
	 * several keys from it and from each nested object it visits.
	 */
	public static String jsonToXml(JSONObject jsonObj) {
		StringBuilder content = new StringBuilder();
		StringBuilder addbody=new StringBuilder();//body首次为空值
		StringBuilder addsyshead=new StringBuilder();//SYS_HEAD首次为空值
		StringBuilder addapphead=new StringBuilder();//APP_HEAD首次为空值
		StringBuilder addlocalhead=new StringBuilder();//LOCAL_HEAD首次为空值
		content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append("<service version=\"2.0\">");
		// Must run before the sections below are appended, since it is what fills the four
		// buffers.
		json2Xml(jsonObj,addbody,addsyshead,addapphead,addlocalhead);
		// SYS_HEAD starts with four fixed fields whatever the input holds, followed by the fields
		// packer routed there.
		content.append(new StringBuilder().append("<SYS_HEAD>")
										  .append("<SERVICE_CODE attr=\"s,11\">10003GW0001</SERVICE_CODE>")
										  .append("<SERVICE_SCENE attr=\"s,2\">02</SERVICE_SCENE>")
										  .append("<TRAN_CODE attr=\"s,6\">IQPS032</TRAN_CODE>")
										  .append("<CONSUMER_ID attr=\"s,6\">893139</CONSUMER_ID>")
										  .append(addsyshead)
										  .append("</SYS_HEAD>").toString());
		
		content.append(new StringBuilder().append("<APP_HEAD>")
										  .append(addapphead)
										  .append("</APP_HEAD>").toString());
		content.append(new StringBuilder().append("<LOCAL_HEAD>")
										  .append(addlocalhead)
										  .append("</LOCAL_HEAD>").toString());
		content.append(new StringBuilder().append("<BODY>")
										  .append(addbody)
										  .append("</BODY>").toString());
		content.append("</service>");
		return content.toString();
	}

	/**
	 * A nested object gets no element of its own: its fields are written flat into the same
	 * buffers as its parent's. An array becomes one element named after its key. Null values are
	 * skipped.
	 */
	private static void json2Xml(JSONObject jsonObj,StringBuilder addbody,StringBuilder addsyshead,StringBuilder addapphead,StringBuilder addlocalhead) {
	    // These keys are removed before the loop and again at each level of recursion, so they are
	    // never written and the key set is not changed while it is iterated.
	    jsonObj.remove("RsaSign");
	    jsonObj.remove("AppAccessToken");
	    jsonObj.remove("ApplicationID");
	    jsonObj.remove("RequestMode");
	    jsonObj.remove("partnerId");
	    jsonObj.remove("TxnCode");
		for (String key : jsonObj.keySet()) {
			
				Object object = jsonObj.get(key);
			if (object instanceof JSONObject){
				JSONObject Obj=(JSONObject)object;
				json2Xml(Obj,addbody,addsyshead,addapphead,addlocalhead);
			}else if (object instanceof JSONArray){
				String keys = doTransESB(key);
				// Re-parsing from text gives a separate copy, so key removals inside the items do
				// not touch the original array.
				JSONArray obj = JSONArray.parseArray(object.toString());
				addbody.append(new StringBuilder().append("<")
												  .append(keys).append(" attr=\"array\">")
												  .toString());
				doParserArray(obj,addbody,addsyshead,addapphead,addlocalhead);
				addbody.append(new StringBuilder().append("</")
												  .append(keys).append(">")
												  .toString());
			}else if(object != null){
				String keys = doTransESB(key);
 				String value = object.toString();
				packer(keys,value,addbody,addsyshead,addapphead,addlocalhead,key);
			}
		}
	}
	
	/**
	 * 数组分装
	 * @param obj
	 */
	private static void doParserArray(JSONArray obj,StringBuilder addbody,StringBuilder addsyshead,StringBuilder addapphead,StringBuilder addlocalhead) {
		// Each item is read as an object and wrapped in struct. Its fields still go through
		// packer, so a head key such as CnsmrSeqNo inside an item lands in SYS_HEAD, not in the
		// struct.
		for(int i=0;i<obj.size();i++){
			addbody.append("<struct>");
			JSONObject json = obj.getJSONObject(i);
			json2Xml(json,addbody,addsyshead,addapphead,addlocalhead);
			addbody.append("</struct>");
		}
	}
	
	/**
	 * For example, TranSeqNo splits into Tran, Seq and No and becomes TRAN_SEQ_NO.
	 */
	private static String doTransESB(String openStr) {
		List<String> words = getOpenWords(openStr);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < words.size(); i++) {
			if (i > 0) {
				sb.append('_');
			}
			sb.append(words.get(i).toUpperCase());
		}
		return escapeXml(sb.toString());
	}

	/**
	 * Replaces the five XML special characters with entities; every other character passes
	 * unchanged.
	 */
	private static String escapeXml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Splits before each ASCII capital except one at index 0. Capitals in a run split one letter
	 * at a time, so ABc gives A and Bc, hence A_BC. An empty string gives one empty word.
	 */
	private static List<String> getOpenWords(String openStr) {
		List<String> list = new ArrayList<String>();
		int len = openStr.length();
		int startIndex = 0;
		for (int i = 0; i < len; i++) {
			char ch = openStr.charAt(i);
			if (ch < 'A' || ch > 'Z')
				continue;
			if (i == 0)
				continue;
			String str = openStr.substring(startIndex, i);
			startIndex = i;
			list.add(str);
		}
		String str = openStr.substring(startIndex);
		list.add(str);
		return list;
	}
	
	/**
	 * 根据元素装配
	 * @param keys
	 * @param value
	 * @param addbody
	 * @param addsyshead
	 * @param addapphead
	 * @param addlocalhead
	 * @param key 若使用原json对比
	 */
	private static void packer(String keys,String value,StringBuilder addbody,StringBuilder addsyshead,StringBuilder addapphead,StringBuilder addlocalhead,String key) {
		String length="100";
		// A TxnTime longer than 8 characters is split: the first 8 become TRAN_DATE and the rest
		// TRAN_TIMESTAMP, so 17 characters give 8 and 9. A TxnTime of 8 characters or fewer falls
		// to the last branch and goes to BODY as TXN_TIME.
		if(key.equals("TxnTime")&&value.length()>8){
			String value1=value.substring(0, 8);
			String value2=value.substring(8, value.length());
			addsyshead.append(new StringBuilder().append("<TRAN_DATE  attr=\"s,8\">").append(escapeXml(value1)).append("</TRAN_DATE>").toString());
			addsyshead.append(new StringBuilder().append("<TRAN_TIMESTAMP  attr=\"s,9\">").append(escapeXml(value2)).append("</TRAN_TIMESTAMP>").toString());
		}else if(key.equals("CnsmrSeqNo")){
			addsyshead.append(new StringBuilder().append("<CONSUMER_SEQ_NO  attr=\"s,").append(length).append("\">").append(escapeXml(value)).append("</CONSUMER_SEQ_NO>").toString());
		}else if(key.equals("SdkSeid")){
			addlocalhead.append(new StringBuilder().append("<SDK_SEID  attr=\"s,").append(length).append("\">").append(escapeXml(value)).append("</SDK_SEID>").toString());
		}else if(key.equals("SdkVersionNo")){
			addlocalhead.append(new StringBuilder().append("<SDK_VERSION_NO  attr=\"s,").append(length).append("\">").append(escapeXml(value)).append("</SDK_VERSION_NO>").toString());
		}else if(key.equals("ApiVersionNo")){
			addlocalhead.append(new StringBuilder().append("<API_VERSION_NO  attr=\"s,").append(length).append("\">").append(escapeXml(value)).append("</API_VERSION_NO>").toString());
		}else if(key.equals("ValidTerm")){
			addlocalhead.append(new StringBuilder().append("<VALID_PERIOD  attr=\"s,").append(length).append("\">").append(escapeXml(value)).append("</VALID_PERIOD>").toString());
		}else if(key.equals("TxnClientNo")){
			addlocalhead.append(new StringBuilder().append("<ECIF_CLIENT_NO  attr=\"s,").append(length).append("\">").append(escapeXml(value)).append("</ECIF_CLIENT_NO>").toString());
		}else if(key.equals("MrchCode")){
			addlocalhead.append(new StringBuilder().append("<TRADER_CODE  attr=\"s,").append(length).append("\">").append(escapeXml(value)).append("</TRADER_CODE>").toString());
		}else if(key.equals("QueryKey")){
			// value cannot be null here, because json2Xml passes the toString of a non-null
			// object. The empty check keeps blank query and paging fields out of APP_HEAD.
			if(value != null && !"".equals(value)){
				addapphead.append(new StringBuilder().append("<QUERY_KEY  attr=\"s,").append(length).append("\">").append(escapeXml(value)).append("</QUERY_KEY>").toString());
			}
		}else if(key.equals("PerPageNum")){
			if(value != null && !"".equals(value)){
				addapphead.append(new StringBuilder().append("<PER_PAGE_NUM  attr=\"s,").append(length).append("\">").append(escapeXml(value)).append("</PER_PAGE_NUM>").toString());
			}
		}else if(key.equals("PageNum")){
			if(value != null && !"".equals(value)){
				addapphead.append(new StringBuilder().append("<PAGE_NUM  attr=\"s,").append(length).append("\">").append(escapeXml(value)).append("</PAGE_NUM>").toString());
			}
		}else if(key.equals("FilePath")){
			if(value != null && !"".equals(value)){
				addsyshead.append(new StringBuilder().append("<FILE_PATH  attr=\"s,").append(length).append("\">").append(escapeXml(value)).append("</FILE_PATH>").toString());
			}
		}else {
			addbody = addbody.append(
					new StringBuilder().append("<").append(keys)
									   .append(" attr=\"s,").append(length).append("\">")
									   .append(escapeXml(value))
									   .append("</").append(keys).append(">").toString());
		}
	}
}
