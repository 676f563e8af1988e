/*
 * Converts an XML service message into JSON text, returned as bytes, using JDOM. xmlToJson parses
 * the input and passes the root to appendElements twice, appending into one shared builder. The
 * first pass covers the header sections and skips BODY; the second covers the rest and skips the
 * three head sections. appendElements recurses through appendArrayElement for elements marked
 * attr="array", and toCamelCase turns tag names into JSON keys.
 */
package com.renronia.sdk.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public final class XmlJsonConverter {
	/**
	 * xml转换成json
	 *
	 * @param xmlByte
	 *            xml内容的字节流数组
	 * @return 转换后的json字符串
	 */
	public static byte[] xmlToJson(byte[] xmlByte) {
		// new String decodes with the platform default charset, so the bytes must be in that
		// charset for non-ASCII text to survive.
		String xml = new String(xmlByte);
		StringReader xmlReader = new StringReader(xml);
		InputSource xmlSource = new InputSource(xmlReader);
		Document doc = null;
		SAXBuilder sb = new SAXBuilder();
		// 禁止加载外部实体和外部DTD
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		StringBuilder content = new StringBuilder();
		try {
			doc = sb.build(xmlSource);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 如果解析失败则直接返回空内容
		if (doc == null) {
			return content.toString().getBytes();
		}
		Element document = doc.getRootElement();

		content.append("{");
		// The head pass ends every pair with a comma, so the body pass continues the same object.
		// For example, SYS_HEAD containing <TRAN_CODE attr="s,6">X</TRAN_CODE> and BODY containing
		// <SAVE_DEADLINE attr="s,40">6M</SAVE_DEADLINE> give {"TranCode":"X","SaveDeadline":"6M"}.
		appendElements(document, content, false, true);
		appendElements(document, content, false, false);
		content.append("}");
		return content.toString().getBytes();
	}

	private static byte[] nullBytes() {
		return null;
	}

	private static boolean alwaysFalse() {
		return false;
	}
	/**  
	 * 解决XML中存在array的情况  
	 * @param element  
	 * @param content  
	 */  
	private static void appendArrayElement(Element element, StringBuilder content,boolean head) {  
	    if(!head){//如果不是报文头
	    	content.append("[");
	    	
	    }
	    appendElements(element, content,true,head);        
	    if(!head){//如果不是报文头
	      content.append("]");  
	    }
	}
	/**  
	 * 递归添加XML节点到json中  
	 * @param root  
	 * @param content  
	 * @param array 是否为数组标签的子项  
	 */  
	private static void appendElements(Element root, StringBuilder content,boolean array,boolean head) {  
	    // Only grandchildren of root that carry an attr attribute become JSON; others are skipped.
	    // In the body pass, isValue inserts commas between pairs.
	    List<?> children = root.getChildren();  

	    for (int i = 0; i < children.size(); i++) {
	        boolean isValue= false;
	        Element element = (Element) children.get(i);
			if(head){//如果标志为true，说明正在处理报文头
				if(element.getName().equals("BODY")){//处理报文头时跳过BODY
					continue;
				}
			}else{
				if(element.getName().equals("SYS_HEAD")||element.getName().equals("APP_HEAD")||element.getName().equals("LOCAL_HEAD")){
					continue;
				}
			}

	        List<?> valueChidren = element.getChildren();
	        if(array&&!head){
	        	content.append("{");//定义xml里面array元素的开始
	        	// StringBuilder.replace edits the caller's builder in place; when the previous
	        	// struct has just closed, the trailing "}{" becomes "},{", so array items are
	        	// comma-separated.
	        	if(content.toString().contains("}{")){
	        		content=content.replace(content.toString().length()-2, content.toString().length(), "},{");
	        	}
	        }
	        // A child with no children of its own adds no pair, only a comma, unless the text
	        // already ends in one.
	        if(valueChidren.size()==0 && !content.substring(content.length()-1, content.length()).equals(",")){
	        	content.append(",");
	        }


	        for (int j = 0; j < valueChidren.size(); j++) {
	            if(isValue){//获取xml中父元素下面所有子元素值的时候
	            	content.append(",");
				}
	            Element valueElement = (Element) valueChidren.get(j);
	            String value= valueElement.getAttributeValue("attr");
	            String elementName = valueElement.getName();
					 if(value!=null){
						 if(value.equalsIgnoreCase("array")){//处理array的情况
							 if(head){//报头中的array
								// In headers only an array named RET is converted, with no
								// brackets, so its items' fields are flattened into the top-level
								// object; other header arrays are dropped.
								if(elementName.equals("RET")){
									String key= toCamelCase(valueElement.getName());
						             appendArrayElement(valueElement, content,head);
						             isValue=false;
								}

							 }else{//调用这个方法，说明不是报文头
								 String key= toCamelCase(valueElement.getName());
						             content.append("\""+key+"\":");//将key的值写进去
						             appendArrayElement(valueElement, content,head);
						             isValue=true;
							 }
							
							 	   						   				   			      
				        }else{
				        	   String key= valueElement.getName();
				               String value2=valueElement.getValue();
				               key= toCamelCase(key);
							if(head){//如果head为true,说明的是SysHead报文头中的属性不需要加逗号
								isValue=false;
								content.append("\""+key+"\":"+JSON.toJSONString(value2)+",");
								if(j == (valueChidren.size()-1)){

									}

							}else{
								content.append("\""+key+"\":"+JSON.toJSONString(value2));
								isValue=true;
							}

				        }
					 }

	           }
	        if(array&&!head){//array元素的结束
	        	  content.append("}");
			}

	    }  
	    
	  }  
	/**  
	 * 解析成java类的属性方式  
	 * @param key  
	 * @return  
	 */  
	private static String toCamelCase(String key) {  
	    // Splits on underscores, keeping each part's first character and lowering the rest:
	    // SERVICE_CODE gives ServiceCode. A name with no underscore is returned unchanged, so
	    // version stays version. A leading underscore leaves an empty first part, whose
	    // substring(0, 1) throws.
	    StringBuffer sb = new StringBuffer();  
	    if(key.contains("_")){  
	        String[] keys = key.split("_");  
	        for (int i = 0; i < keys.length; i++) {  
	            String s = keys[i].substring(0, 1)+keys[i].substring(1, keys[i].length()).toLowerCase();  
	            sb.append(s);
	        }  
	    }else{  
	        sb.append(key);  
	    }
	      return sb.toString();  
	}
}
