/*
 * Picks the reader for a buffered servlet request through one shared, lazily created factory. The
 * request's HTTP method decides the reader: GET gets a GetMethodReader and any other method gets a
 * PostMethodReader.
 */
package com.renronia.container.protocol.http;

import com.renronia.container.protocol.http.reader.GetMethodReader;
import com.renronia.container.protocol.http.reader.HttpReader;
import com.renronia.container.protocol.http.reader.PostMethodReader;
import com.renronia.container.protocol.http.server.BufferServletRequest;

public class RequestReaderSimpleFactory  {
	private static RequestReaderSimpleFactory instance;
	
	private RequestReaderSimpleFactory(){
		
	}
	
	public static RequestReaderSimpleFactory getInstance(){
		// Every call takes the class lock, so two threads calling at the same time still share a
		// single instance.
		synchronized (RequestReaderSimpleFactory.class) {
			if(instance==null){
				instance = new RequestReaderSimpleFactory();
			}
		}
		return instance;
	}
	
	public HttpReader createReader(BufferServletRequest req){
		HttpReader reader=null;
		// The comparison ignores case, so "get" matches too, while HEAD, PUT or DELETE fall
		// through to the POST reader.
		if (req.getRequest().getMethod().equalsIgnoreCase(HttpMethods.GET.name())) {
			reader= new GetMethodReader(req);
		} else {
			 reader = new PostMethodReader(req);
		}
		 return reader;
	}
}
