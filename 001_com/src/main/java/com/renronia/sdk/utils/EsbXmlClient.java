/*
 * Turns a fastjson JSONObject into an XML service message, posts it over HTTP to the address in
 * SdkConfig.destUri, and returns the reply as a UTF-8 string. toXml first calls
 * appendObjectFields, which walks the JSON, removes some keys and sorts each remaining value into
 * one of four builders for the SYS_HEAD, APP_HEAD, LOCAL_HEAD and BODY sections. toXml then writes
 * each section's fixed fields followed by that section's builder text. For arrays,
 * appendObjectFields and appendArrayItems recurse into each other. toUpperSnakeCase and splitWords
 * turn JSON keys into tag names, and sendSampleRequest chains toXml and post on a built-in
 * example.
 */
package com.renronia.sdk.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renronia.sdk.common.SdkConfig;
import java.io.ByteArrayOutputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.output.XMLOutputter;

public class EsbXmlClient {
	private static Log logger;

	static {
		logger = LogFactory.getLog(EsbXmlClient.class);
	}

	/**
	 * Sends content as the body of an HTTP POST and reads the whole response; HttpURLConnection
	 * switches from GET to POST because setDoOutput is true and getOutputStream is used. A
	 * MalformedURLException or IOException is printed, not thrown. If it occurs before the read
	 * buffer is created, buff stays null and the method returns null, so callers must handle a
	 * null reply.
	 */
	private static String post(byte[] content) {
		String ret=null;
		OutputStream output = null;
		ByteArrayOutputStream bos = null;
		BufferedInputStream bufferedInputStream = null;
		InputStream input=null;
		byte[] buff = null;
		try {
			URL url = new URL(SdkConfig.destUri);

			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			//向服务器写数据，请求正文必须通过输出流传送
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// The read timeout is 60,000 ms. When it expires, a SocketTimeoutException is thrown,
			// which is an IOException and is handled by the catch below.
			conn.setReadTimeout(1000*60);
			conn.setRequestProperty("Content-Type", "application/json");

			output = conn.getOutputStream();
			output.write(content);
			// getInputStream sends the request and waits for the reply. For an HTTP error status
			// HttpURLConnection throws an IOException here, so error replies also end as a null
			// result.
			input=conn.getInputStream();
			bufferedInputStream = new BufferedInputStream(input);
			bos = new ByteArrayOutputStream();

			buff = new byte[1024];
			byte[] chunk = new byte[1024];
			int legth = 0;
			// Copies the body 1,024 bytes at a time until read returns -1 at end of stream. Only
			// the count actually read is written, so a short final chunk adds no padding.
			while ((legth = bufferedInputStream.read(chunk)) != -1) {
				bos.write(chunk,0,legth);
			}
			buff = bos.toByteArray();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {

			// Each stream is closed in its own try block, so one failing close does not stop the
			// others; closing the ByteArrayOutputStream has no effect.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(bufferedInputStream != null) {
			   try {
				bufferedInputStream.close();
			   } catch (IOException e) {
					e.printStackTrace();
			     }
		    }
			if(input != null) {
				   try {
					input.close();
				   } catch (IOException e) {
						e.printStackTrace();
				     }
			    }
		}
			// Decoding runs after the streams are closed and assumes the server replies in UTF-8.
			// If the charset is not supported, ret stays null.
			if (buff != null) {
				try {
					ret = new String(buff, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			return ret;

	}
	
	  /**
	   * Builds a sample request: parses the embedded JSON, adds a TranItemArray holding one object
	   * with a TranSeqNo, converts it with toXml and posts the XML bytes, printing each stage.
	   * Parse errors propagate to the caller.
	   */
	  private static void sendSampleRequest() throws Exception {
		  String json="{\"AgreeNo\":\"N010000022\",\"ApiVersionNo\":\"1.0.6\",\"AppAccessToken\":\"YOUR_APP_ACCESS_TOKEN\",\"ApplicationID\":\"YOUR_APPLICATION_ID\",\"BussTypeNo\":\"100118\",\"CnsmrSeqNo\":\"P666662018020134112653\",\"RequestMode\":\"sdk\",\"SDKType\":\"api\",\"SdkSeid\":\"YOUR_SDK_SEID\",\"SdkVersionNo\":\"1.0.6\",\"TxnClientNo\":\"600103546075\",\"TxnCode\":\"BIWS506\",\"TxnTime\":\"20180201155124000\",\"ValidTerm\":\"20170801\"}";
        //将json转成xml
          JSONObject json1 = JSONObject.parseObject(json);
          System.out.println(json1);
          JSONArray ja=new JSONArray();
          JSONObject j=new JSONObject();
          j.put("TranSeqNo", "341126532216613231");
          ja.add(j);
          // Because the array sits under TranItemArray, toXml emits it in BODY as TRAN_ITEM_ARRAY,
          // containing one struct whose TRAN_SEQ_NO element carries the value.
          json1.put("TranItemArray", ja);
          String jsonToXml = toXml(json1);
          System.out.println(jsonToXml);
          String response = EsbXmlClient.post(jsonToXml.getBytes());
          System.out.println(response);


      	  
	  }
	  
	 /**
	  * Builds the whole message as one string: an XML declaration, a service root, then SYS_HEAD,
	  * APP_HEAD, LOCAL_HEAD and BODY in that order, each being fixed literal elements followed by
	  * what appendObjectFields routed there. appendObjectFields must run before the sections are
	  * appended, since it fills the four builders. jsonObj is changed in place, so the keys
	  * removed there are gone from the caller's object afterwards.
	  */
	 public static String toXml(JSONObject jsonObj){
	       StringBuilder content=new StringBuilder();
	       StringBuilder addbody=new StringBuilder();//Body中的参数
	       StringBuilder addsyshead=new StringBuilder();//SysHead中的参数
	       StringBuilder addapphead=new StringBuilder();//AppHead中的参数
	       StringBuilder addlocalhead=new StringBuilder();//LocalHead中的参数
	       content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	       content.append("<service version=\"2.0\">");
	       appendObjectFields(jsonObj, addbody,addsyshead,addapphead,addlocalhead);
	       // SYS_HEAD holds fixed literal elements, then any TRAN_DATE, TRAN_TIMESTAMP,
	       // CONSUMER_SEQ_NO and FILE_PATH elements collected from the input.
	       content.append(new StringBuilder().append("<SYS_HEAD>").append("<SERVICE_CODE attr=\"s,11\">").
	    		   append("01003000002").append("</SERVICE_CODE>").append("<SERVICE_SCENE attr=\"s,2\">").
	    		   append("04").append("</SERVICE_SCENE>").append("<TRAN_CODE attr=\"s,6\">").append("IQPS032").
	    		   append("</TRAN_CODE>").append("<CONSUMER_ID attr=\"s,6\">").append("648862").
	    		   append("</CONSUMER_ID>").append("<WS_ID attr=\"s,30\">").append("019").append("</WS_ID>")
	    		   .append("<ORG_SYS_ID attr=\"s,6\">").append("648862").append("</ORG_SYS_ID>")
	    		   .append("<version attr=\"s,30\">").append("2.0").append("</version>").append(addsyshead).append("</SYS_HEAD>").toString());
	       // APP_HEAD holds fixed literal values, with USER_TYPE and USER_PASSWORD written as
	       // empty elements, then any QUERY_KEY, PER_PAGE_NUM and PAGE_NUM from the input.
	       content.append(new StringBuilder().append("<APP_HEAD>").append("<USER_ID attr=\"s,30\">")
            		  .append("VIRTU").append("</USER_ID>").append("<BIZ_SEQ_NO attr=\"s,52\">").append("6488621804111537927691").
            		  append("</BIZ_SEQ_NO>").append("<USER_LEVEL attr=\"s,2\">").append("00").
            		  append("</USER_LEVEL>").append("<REVERSAL_DATE attr=\"s,8\">")
            		  .append("20180411").append("</REVERSAL_DATE>").append("<BRANCH_ID attr=\"s,9\">")
            		  .append("9998").append("</BRANCH_ID>").append("<USER_TYPE attr=\"s,2\">")
            		  .append("").append("</USER_TYPE>").append("<USER_PASSWORD attr=\"s,30\">")
            		  .append("").append("</USER_PASSWORD>").append(addapphead).append("</APP_HEAD>").toString());
	       // LOCAL_HEAD has no fixed content; it stays empty unless the input held a key routed
	       // there, such as SdkSeid or TxnClientNo.
	       content.append(new StringBuilder().append("<LOCAL_HEAD>").append(addlocalhead).
	    		   append("</LOCAL_HEAD>").toString());
	       // After two fixed elements, BODY receives every value that was not routed to a header.
	       content.append(new StringBuilder().append("<BODY>")
	    		   .append("<SAVE_DEADLINE attr=\"s,40\">").append("6M")
	    		   .append("</SAVE_DEADLINE>").append("<PRODUCT_CODE attr=\"s,20\">").append("40001")
	    		    .append("</PRODUCT_CODE>").append(addbody).append("</BODY>").toString());
	       content.append("</service>");
	       return content.toString();
	  }
	  
	  /**
	   * Walks one JSON object and appends each field to a section builder. Nested objects recurse
	   * into the same four builders, so their fields are flattened beside the parent's with no
	   * wrapping tag. Arrays become a BODY element with attr="array". Null values are skipped.
	   * Scalars are converted with String.valueOf, escaped as XML element text and tagged with
	   * toUpperSnakeCase(key) and attr "s,100". A fixed set of keys is routed to a header instead.
	   */
	  private static void appendObjectFields(JSONObject jsonObj,StringBuilder addbody,StringBuilder addsyshead,StringBuilder addapphead,StringBuilder addlocalhead) {
		    // These keys are removed before iteration, at every nesting level, so they never
		    // appear in the XML. Removing them here, rather than inside the loop, avoids changing
		    // the key set while iterating over it.
		    jsonObj.remove("RsaSign");
		    jsonObj.remove("AppAccessToken");
		    jsonObj.remove("RequestMode");
		    jsonObj.remove("partnerId");
		    jsonObj.remove("TxnCode");
	        Iterator keys = jsonObj.keySet().iterator();
	          while (keys.hasNext()) {
	              String key = keys.next().toString();
	              Object value = jsonObj.get(key);
	              if (value instanceof JSONObject) {
	                  appendObjectFields((JSONObject) value, addbody,addsyshead,addapphead,addlocalhead);
	              } else if (value instanceof JSONArray) {
	            	  String tagName = toUpperSnakeCase(key);
	                  // The array is re-parsed from its JSON text, and its items are read from
	                  // that parsed copy.
	                  JSONArray array = JSONArray.parseArray(value.toString());
	                  addbody.append(new StringBuilder().append("<").append(tagName).append(" attr=\"array\">").toString());
	                  appendArrayItems(array, addbody,addsyshead,addapphead,addlocalhead);
	                  addbody.append(new StringBuilder().append("</").append(tagName).append(">").toString());
	              } else if (value != null) {
	              	String tagName = toUpperSnakeCase(key);
	              	String strValue= new XMLOutputter().escapeElementEntities(String.valueOf(value));
	              	// TxnTime is split at position 8: "20180201155124000" gives TRAN_DATE
	              	// "20180201" and TRAN_TIMESTAMP "155124000". A value of 8 characters or fewer
	              	// skips this branch, matches no other key and lands in BODY as TXN_TIME.
	              	if(key.equals("TxnTime")&&strValue.length()>8) {
	              		String TranDate=strValue.substring(0,8);
	              		String TranTimestamp=strValue.substring(8,strValue.length());
	              		addsyshead.append(new StringBuilder().append("<TRAN_DATE  attr=\"s,8\">").append(TranDate).append("</TRAN_DATE>").toString());
	              		addsyshead.append(new StringBuilder().append("<TRAN_TIMESTAMP  attr=\"s,9\">").append(TranTimestamp).append("</TRAN_TIMESTAMP>").toString());
	              		continue;
	              	}
	              	// Each key below is matched exactly and case-sensitively, and is written to a
	              	// header under a fixed tag; for example, TxnClientNo becomes ECIF_CLIENT_NO in
	              	// LOCAL_HEAD. The continue skips the BODY append at the end of the loop.
	              	if(key.equals("CnsmrSeqNo")) {
	              		String ConsumerSeqNo=strValue;
	              		addsyshead.append(new StringBuilder().append("<CONSUMER_SEQ_NO  attr=\"s,").append("100").append("\">").append(ConsumerSeqNo).append("</CONSUMER_SEQ_NO>").toString());
	              		continue;
	              	}
	              	if(key.equals("SdkSeid")) {
	              		String SdkSeid=strValue;
	              		addlocalhead.append(new StringBuilder().append("<SDK_SEID  attr=\"s,").append("100").append("\">").append(SdkSeid).append("</SDK_SEID>").toString());
	              		continue;
	              	}
	              	if(key.equals("SdkVersionNo")) {
	              		String SdkVersionNo=strValue;
	              		addlocalhead.append(new StringBuilder().append("<SDK_VERSION_NO  attr=\"s,").append("100").append("\">").append(SdkVersionNo).append("</SDK_VERSION_NO>").toString());
	              		continue;
	              	}
	              	if(key.equals("ApiVersionNo")) {
	              		String ApiVersionNo=strValue;
	              		addlocalhead.append(new StringBuilder().append("<API_VERSION_NO  attr=\"s,").append("100").append("\">").append(ApiVersionNo).append("</API_VERSION_NO>").toString());
	              		continue;
	              	}
	              	if(key.equals("ValidTerm")) {
	              		String ValidPeriod=strValue;
	              		addlocalhead.append(new StringBuilder().append("<VALID_PERIOD  attr=\"s,").append("100").append("\">").append(ValidPeriod).append("</VALID_PERIOD>").toString());
	              		continue;
	              	}
	              	if(key.equals("TxnClientNo")) {
	              		String EcifClientNo=strValue;
	              		addlocalhead.append(new StringBuilder().append("<ECIF_CLIENT_NO  attr=\"s,").append("100").append("\">").append(EcifClientNo).append("</ECIF_CLIENT_NO>").toString());
	              		continue;
	              	}
	              	if(key.equals("MrchCode")) {
	              		String TraderCode=strValue;
	              		addlocalhead.append(new StringBuilder().append("<TRADER_CODE  attr=\"s,").append("100").append("\">").append(TraderCode).append("</TRADER_CODE>").toString());
	              		continue;
	              	}
	              	// For QueryKey, PerPageNum, PageNum and FilePath, an empty string is dropped
	              	// entirely and written neither to its header nor to BODY.
	              	if(key.equals("QueryKey")) {
	              		if(strValue!=null&&!"".equals(strValue)) {
	              		String QueryKey=strValue;
	              		addapphead.append(new StringBuilder().append("<QUERY_KEY  attr=\"s,").append("100").append("\">").append(QueryKey).append("</QUERY_KEY>").toString());
	              		}
	              		continue;
	              	}
	              	if(key.equals("PerPageNum")) {
	              		if(strValue!=null&&!"".equals(strValue)) {
	              		String PerPageNum=strValue;
	              		addapphead.append(new StringBuilder().append("<PER_PAGE_NUM  attr=\"s,").append("100").append("\">").append(PerPageNum).append("</PER_PAGE_NUM>").toString());
	              		}
	              		continue;
	              	}
	              	if(key.equals("PageNum")) {
	              		if(strValue!=null&&!"".equals(strValue)) {
	              		String PageNum=strValue;
	              		addapphead.append(new StringBuilder().append("<PAGE_NUM  attr=\"s,").append("100").append("\">").append(PageNum).append("</PAGE_NUM>").toString());
	              		}
	              		continue;
	              	}
	              	if(key.equals("FilePath")) {
	              		if(strValue!=null&&!"".equals(strValue)) {
	              		String FilePath=strValue;
	              		addsyshead.append(new StringBuilder().append("<FILE_PATH  attr=\"s,").append("100").append("\">").append(FilePath).append("</FILE_PATH>").toString());
	              		}
	              		continue;
	              	}
	              	// Any other scalar key lands in BODY; for example, key "TranSeqNo" with value
	              	// 7 appends <TRAN_SEQ_NO attr="s,100">7</TRAN_SEQ_NO>.
	              	addbody.append(new StringBuilder().append("<").append(tagName).append(" attr=\"s,").append("100").append("\">").append(strValue).append("</").append(tagName).append(">").toString());       	        	     
	              }
	          }
	      }
	  /**
	   * Wraps each item in <struct> in BODY and expands its fields with appendObjectFields. Routed
	   * keys inside an item therefore still go to their headers, not into the struct. An empty
	   * array leaves the array element with nothing inside.
	   */
	  private static  void appendArrayItems(JSONArray array, StringBuilder addbody,StringBuilder addsyshead,StringBuilder addapphead,StringBuilder addlocalhead) {
	        for (int i = 0; i < array.size(); i++) {
	             addbody.append("<struct>");
	             JSONObject jsonObject = array.getJSONObject(i);
	             appendObjectFields(jsonObject, addbody,addsyshead,addapphead,addlocalhead);
	             addbody.append("</struct>");
	        }
	    }
	  /**
	   * Joins the words from splitWords with underscores in upper case. "TranSeqNo" splits into
	   * Tran, Seq and No, giving TRAN_SEQ_NO, and "partnerId" gives PARTNER_ID. Each capital
	   * starts a new word, so "ABc" becomes A_BC.
	   */
	  private static String toUpperSnakeCase(String openStr) {
	      List<String> splitWords = splitWords(openStr);
	      StringBuilder sb = new StringBuilder();
	      for (int i = 0; i < splitWords.size(); i++) {
	          if (i > 0) {
	              sb.append('_');
	          }
	          String w = splitWords.get(i);
	          sb.append(w.toUpperCase());
	      }

	      return sb.toString();
	  }
	  /**
	   * Cuts the string before every ASCII capital A-Z except one at index 0; last marks where the
	   * current word starts. The text after the final cut is always added, so a string with no
	   * capitals yields itself and an empty string yields one empty word.
	   */
	  private static List<String> splitWords(String openStr) {
	      List<String> list = new ArrayList<String>();
	      int last = 0;
	      int len = openStr.length();

	      for (int i = 0; i < len; i++) {
	          char c = openStr.charAt(i);
	          //ASCII: 'A': 65  'Z': 90
	          if ((c < 91) &&  (c > 64)) {
	              if (i == 0) {
	                  continue;
	              }

	              String w = openStr.substring(last, i);
	              last = i;

	              list.add(w);

	          }

	      }
	      String w = openStr.substring(last);
	      list.add(w);
	      return list;
	  }
	  
	  /**
	   * Applies the same key routing as the scalar branch of appendObjectFields to a single value
	   * whose tag name and text the caller supplies, using return where that loop uses continue.
	   * It does no escaping, so strValue must already be escaped.
	   */
	  private static void appendField(String tagName, String strValue,StringBuilder addbody,StringBuilder addsyshead,StringBuilder addapphead,StringBuilder addlocalhead,String key) {
		  if(key.equals("TxnTime")&&strValue.length()>8) {
        		String TranDate=strValue.substring(0,8);
        		String TranTimestamp=strValue.substring(8,strValue.length());
        		addsyshead.append(new StringBuilder().append("<TRAN_DATE  attr=\"s,8\">").append(TranDate).append("</TRAN_DATE>").toString());
        		addsyshead.append(new StringBuilder().append("<TRAN_TIMESTAMP  attr=\"s,9\">").append(TranTimestamp).append("</TRAN_TIMESTAMP>").toString());
        		return;
        	}
        	if(key.equals("CnsmrSeqNo")) {
        		String ConsumerSeqNo=strValue;
        		addsyshead.append(new StringBuilder().append("<CONSUMER_SEQ_NO  attr=\"s,").append("100").append("\">").append(ConsumerSeqNo).append("</CONSUMER_SEQ_NO>").toString());
        		return;
        	}
        	if(key.equals("SdkSeid")) {
        		String SdkSeid=strValue;
        		addlocalhead.append(new StringBuilder().append("<SDK_SEID  attr=\"s,").append("100").append("\">").append(SdkSeid).append("</SDK_SEID>").toString());
        		return;
        	}
        	if(key.equals("SdkVersionNo")) {
        		String SdkVersionNo=strValue;
        		addlocalhead.append(new StringBuilder().append("<SDK_VERSION_NO  attr=\"s,").append("100").append("\">").append(SdkVersionNo).append("</SDK_VERSION_NO>").toString());
        		return;
        	}
        	if(key.equals("ApiVersionNo")) {
        		String ApiVersionNo=strValue;
        		addlocalhead.append(new StringBuilder().append("<API_VERSION_NO  attr=\"s,").append("100").append("\">").append(ApiVersionNo).append("</API_VERSION_NO>").toString());
        		return;
        	}
        	if(key.equals("ValidTerm")) {
        		String ValidPeriod=strValue;
        		addlocalhead.append(new StringBuilder().append("<VALID_PERIOD  attr=\"s,").append("100").append("\">").append(ValidPeriod).append("</VALID_PERIOD>").toString());
        		return;
        	}
        	if(key.equals("TxnClientNo")) {
        		String EcifClientNo=strValue;
        		addlocalhead.append(new StringBuilder().append("<ECIF_CLIENT_NO  attr=\"s,").append("100").append("\">").append(EcifClientNo).append("</ECIF_CLIENT_NO>").toString());
        		return;
        	}
        	if(key.equals("MrchCode")) {
        		String TraderCode=strValue;
        		addlocalhead.append(new StringBuilder().append("<TRADER_CODE  attr=\"s,").append("100").append("\">").append(TraderCode).append("</TRADER_CODE>").toString());
        		return;
        	}
        	if(key.equals("QueryKey")) {
        		if(strValue!=null&&!"".equals(strValue)) {
        		String QueryKey=strValue;
        		addapphead.append(new StringBuilder().append("<QUERY_KEY  attr=\"s,").append("100").append("\">").append(QueryKey).append("</QUERY_KEY>").toString());
        		}
        		return;
        	}
        	if(key.equals("PerPageNum")) {
        		if(strValue!=null&&!"".equals(strValue)) {
        		String PerPageNum=strValue;
        		addapphead.append(new StringBuilder().append("<PER_PAGE_NUM  attr=\"s,").append("100").append("\">").append(PerPageNum).append("</PER_PAGE_NUM>").toString());
        		}
        		return;
        	}
        	if(key.equals("PageNum")) {
        		if(strValue!=null&&!"".equals(strValue)) {
        		String PageNum=strValue;
        		addapphead.append(new StringBuilder().append("<PAGE_NUM  attr=\"s,").append("100").append("\">").append(PageNum).append("</PAGE_NUM>").toString());
        		}
        		return;
        	}
        	if(key.equals("FilePath")) {
        		if(strValue!=null&&!"".equals(strValue)) {
        		String FilePath=strValue;
        		addsyshead.append(new StringBuilder().append("<FILE_PATH  attr=\"s,").append("100").append("\">").append(FilePath).append("</FILE_PATH>").toString());
        		}
        		return;
        	}
        	addbody.append(new StringBuilder().append("<").append(tagName).append(" attr=\"s,").append("100").append("\">").append(strValue).append("</").append(tagName).append(">").toString());         
	  }
}
