/*
 * Lazily builds one shared factory that picks an HTTP request writer by method name.
 */
package com.renronia.container.protocol.http;

import com.renronia.container.protocol.http.writer.GetMethodWriter;
import com.renronia.container.protocol.http.writer.HttpRequestWriter;
import com.renronia.container.protocol.http.writer.PostMethodWriter;

import org.apache.http.client.HttpClient;

public class RequestWriterSimpleFactory {
	
	private static RequestWriterSimpleFactory instance;
	
	private RequestWriterSimpleFactory(){}
	
	public static RequestWriterSimpleFactory getInstance(){
		// Locking before the null check stops concurrent first calls from creating two instances.
		synchronized(RequestWriterSimpleFactory.class){
			if(instance == null)
				instance = new RequestWriterSimpleFactory();
		}
		return instance;
	}
	public HttpRequestWriter createWriter(String method,HttpClient client,HTTPProtocolConfig config){
		HttpRequestWriter writer = null;
		// Case is ignored, so "get" picks GetMethodWriter; any other name falls back to
		// PostMethodWriter, and a null method throws NullPointerException.
		if(method.equalsIgnoreCase(HttpMethods.GET.name()))
			writer = new GetMethodWriter(client,config);
		else
			writer = new PostMethodWriter(client,config);
		return writer;
	}
}
