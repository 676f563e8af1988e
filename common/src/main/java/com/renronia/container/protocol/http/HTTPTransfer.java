/*
 * Copies headers and cookies between servlet requests and responses and Apache HttpClient objects,
 * as used when relaying a request to a remote host and sending its reply back. copyRequestHeader
 * and copyRequestCookie capture the incoming request as maps, and setRequestHeader and
 * setRequestCookie apply those maps to the outgoing request. copyResponseHeader rewrites the
 * remote Location header so it points back through the relaying host, and setResponseHeader and
 * setResponseCookie write the results into the servlet response. mapToString and stringToMap turn
 * a header map into a single string and back.
 */
package com.renronia.container.protocol.http;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;

public class HTTPTransfer {
	//HTTP头内容分割等标示符
	    private final static String HEADER_SPLIT_REGEX = new String(new byte[] { (byte) 0x0d, (byte) 0x0a });
	    
	    private final static String KV_SPLIT_REGEX = ":";
	
	/**
	 * 复制HttpServletRequest请求中的头信息（不含host和Content-Length），并用返回的Map包装
	 *
	 * @param request
	 * @return
	 */
	public static Map copyRequestHeader(
			HttpServletRequest request) {
		
		Map map = new HashMap();
		
		Enumeration req_headers = request.getHeaderNames();
		while (req_headers.hasMoreElements()) {
			String name = (String) req_headers.nextElement();
	
			// Both names are compared without regard to case and dropped. The outgoing client sets
			// its own host and length for the request it sends.
			if (("host".equalsIgnoreCase(name))
					|| ("Content-Length".equalsIgnoreCase(name))) {
				continue;
			}
			// getHeader returns only the first value of a header that appears more than once.
			String value = request.getHeader(name);
			map.put(name, value);		
		}
		return map;
	}
	
	/**
	 * 复制HttpServletRequest请求中的cookie信息，并用返回的Map包装
	 *
	 * @param request
	 * @return
	 */
	public static Map<String, String> copyRequestCookie(HttpServletRequest request){
		Cookie[] cookies = request.getCookies();
		Map<String,String> cookie = new HashMap<String,String>();
		if(cookies==null||cookies.length==0)
			return cookie;
		for(int i=0;i<cookies.length;i++){
			String name = cookies[i].getName();
			String value = cookies[i].getValue();
			// If two cookies share a name, the later one in the array overwrites the earlier one.
			cookie.put(name, value);
		}
		return cookie;
	}

	/**
	 * 将Map包装的头信息写入HttpAsyncRequestProducer
	 *
	 * @param producer
	 * @param header
	 */
	public static void setRequestHeader(
			HttpAsyncRequestProducer producer,
			Map header) {
		
		Set entry = header.entrySet();
		Iterator iter = entry.iterator();
		while (iter.hasNext()) {
			Map.Entry mentry = (Map.Entry) iter.next();
			String name = (String) mentry.getKey();
			String value =  (String) mentry.getValue();
			try {
				// generateRequest is called again for each entry. A failure is printed and that
				// header is skipped, while the loop goes on with the rest.
				producer.generateRequest()
						.addHeader(name, value);
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 将Map包装的cookie信息写入BasicCookieStore
	 *
	 * @param cookieStore
	 * @param cookie
	 */
	public static void setRequestCookie(
			BasicCookieStore cookieStore,
			Map cookie) {
		
		Set entry = cookie.entrySet();
		Iterator iter = entry.iterator();
		while (iter.hasNext()) {
			Map.Entry mentry = (Map.Entry) iter.next();
			String name = (String) mentry.getKey();
			String value =  (String) mentry.getValue();
			org.apache.http.cookie.Cookie httpCookie = new BasicClientCookie(name, value);
			// Each cookie is added with only a name and a value, with no domain or path set.
			cookieStore.addCookie(httpCookie);

		}
	}
	
	

	/**
	 * 将响应头信息填满HttpServletResponse返回
	 *
	 * @param response
	 * @param header
	 */
	public static void setResponseHeader(
			HttpServletResponse response,
			Map<String,String> header) {
		Set entry = header.entrySet();
		Iterator iter = entry.iterator();
		while (iter.hasNext()) {
			Map.Entry mentry = (Map.Entry) iter.next();
			String name = (String) mentry.getKey();
			String value = (String) mentry.getValue();
			response.setHeader(name, value);			
		}
	}


	public static void setResponseCookie(HttpServletResponse response, Map<String, String> cookie) {
		Set entry = cookie.entrySet();
		Iterator iter = entry.iterator();
		while (iter.hasNext()) {
			Map.Entry mentry = (Map.Entry) iter.next();
			String name = (String) mentry.getKey();
			String value = (String) mentry.getValue();
			javax.servlet.http.Cookie httpCookie = new javax.servlet.http.Cookie(name, value);
			response.addCookie(httpCookie);
		}
	}

	/**
	 * 将远程主机返回的响应头信息复制到Map中，并改写Location头
	 *
	 * @param response
	 * @param requestHeader
	 * @param url
	 * @param appId
	 * @param requestURL
	 * @return
	 */
	public static Map<String,String> copyResponseHeader(HttpResponse response,Map<String,String> requestHeader,String url,String appId,String requestURL) {
		Map<String,String> map = new HashMap<String,String>();	
		
		for (Header header : response.getAllHeaders()) {
			String key = header.getName();
			// The check for "Location" is case-sensitive. Other headers that repeat are merged
			// into one value, so Set-Cookie a and then b become "a, b".
			if(!"Location".equals(key)){
				String value = header.getValue();
				map.merge(key, value, (first, next) -> first + ", " + next);
			}else{
				if(response.getStatusLine().getStatusCode()==302){
					//向页面返回的时候怎么重定向回去
					String value = header.getValue();
					String refer = requestURL;
					String[] arr=value.split("/");
					// String.split treats appId as a regular expression, so any regex
					// metacharacters in it change how the split works.
					String []apparr=value.split(appId);
					String []referarr=refer.split(appId);
					if(arr.length>=4){
						if(!refer.equalsIgnoreCase("")){
							if(arr[3].equalsIgnoreCase(appId)){
								if(apparr.length>=2){
									if(referarr.length>0){
										String content=apparr[1];
										String host=referarr[0];
										String newLocation=host+appId+content;
										map.put(key, newLocation);
									}else{
										map.put(key, value);
									}
								}else{
									map.put(key, value);
								}
							}else{
								map.put(key, value);
							}
						}else{
							map.put(key, value);
						}
					}else{
						map.put(key, value);
					}
				}else{
					String value = header.getValue();
					//向页面返回的时候怎么重定向回去
					String path="http://"+requestHeader.get("Host")+"/"+appId;
					String newpath=value.replaceFirst(url, path);
					map.put(key, newpath);	
				}
			}
			
		}
		return map;
	}
	
	/*
	 * 将Map展开成一个字符串，键值以":"分隔，各项以回车换行分隔
	 */
    @SuppressWarnings("rawtypes")
	public static String mapToString(Map<String,String> map){
    	
        StringBuffer headerBuffer = new StringBuffer(16);
        
        if (map != null) {
            Iterator<Map.Entry<String,String>> iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String,String> entry = iter.next();
                String name = entry.getKey();
                String value = entry.getValue();
                // A null value is written as an empty string, so {a=null} becomes "a:".
                headerBuffer.append(name).append(KV_SPLIT_REGEX).append( value == null ? "" : value.toString());
                headerBuffer.append(HEADER_SPLIT_REGEX);
            }
            // 去除最后一个回车换行符
            if (headerBuffer.length() > 0) {
                // The two deleteCharAt calls remove the trailing separator, which is two
                // characters long. For example, {a=1, b=2} gives "a:1" and "b:2" joined by one
                // separator, in HashMap order.
                headerBuffer.deleteCharAt(headerBuffer.length() - 1) .deleteCharAt(headerBuffer.length() - 1);
            }
        }

        return headerBuffer.toString();
    	
    }
    
	/*
	 * 将一行字符串重新解析为Map
	 */
    @SuppressWarnings("rawtypes")
	public static Map<String,String> stringToMap(String map){
    	
        Map<String,String> headers = new HashMap<String,String>();
        
        if (map != null && !"".equals(map)) {
        	
            String[] ss = map.split(HEADER_SPLIT_REGEX);
            for (String entry : ss) {
				int index = entry.indexOf(KV_SPLIT_REGEX);
				// Each entry is split at its first colon, so "k:v:w" becomes key "k" and value
				// "v:w". An entry with no colon makes indexOf return -1, and substring then throws
				// StringIndexOutOfBoundsException.
				headers.put(entry.substring(0, index), entry
						.substring(index + 1));
            }
        }
        return headers;
    	
    }
    
    /**
     * Runs the same nested split checks as the 302 branch of copyResponseHeader on fixed inputs.
     * It prints the rebuilt location, or a fixed marker line when a check fails.
     */
    public static void main(String[] arg){
    	String refer ="http://sso.example/question/microsurvey/service/MicroSurvey.queryIndex.do";
    	String value="https://sso.example/sso/login?service=http%3A%2F%2Fsso.example%2Fquestion%2Fj_spring_cas_security_check%3Bjsessionid%3DSESSION_ID&appid=APP_ID;jsessionid=SESSION_ID";
    	
    	String appId="question";
    	
		
		String[] arr=value.split("/");
		String []apparr=value.split(appId);
		String []referarr=refer.split(appId);
		if(arr.length>=4){
			if(!refer.equalsIgnoreCase("")){
				if(arr[3].equalsIgnoreCase(appId)){
					if(apparr.length>=2){
						if(referarr.length>0){
							
					
							String content=apparr[1];
							String host=referarr[0];
							String newLocation=host+appId+content;
							System.out.println(newLocation);
						}else{
							System.out.println("dddddddddddd");
						}
					}else{
						System.out.println("dddddddddddd");
					}
				}else{
					System.out.println("dddddddddddd");
				}
			}else{
				System.out.println("dddddddddddd");
			}
		}else{
			System.out.println("dddddddddddd");
		}
		
    }
    
}
