/*
 * Static helpers that carry data between servlet or HttpClient objects and an HTTPProtocolConfig.
 * On the server side, readRequest decodes an incoming buffered request with the request config,
 * and writeResponse encodes a result into the servlet response with the response config. On the
 * client side, writeRequest sends param[0] through a GET or POST writer, readResponse decodes the
 * reply, and writeAndRead chains the two with an optional RequestContext. Any exception from a
 * writer or reader is logged and rethrown as an IOException that carries only the message.
 */
package com.renronia.container.protocol.http;

import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.http.reader.ResponseReader;
import com.renronia.container.protocol.http.server.BufferServletRequest;
import com.renronia.container.protocol.http.writer.ResponseWriter;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

public class HTTPDataHandler {
	
	private static final Log log = LogFactory.getLog(HTTPDataHandler.class);
	
	/**
	 * 将数据按响应配置写入到Response里
	 * @param response
	 * @param obj
	 * @param config
	 * @throws IOException
	 */
    public static void writeResponse(HttpServletResponse response,Object obj, HTTPProtocolConfig config) 
    		throws IOException{
    	ResponseWriter respWriter = new ResponseWriter(response);

    	try {
			respWriter.write(obj, config.getRespConfig());
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			// The cause is not attached to the new IOException, so the stack trace is only
			// available in the log written above.
			throw new IOException(e.getMessage());
		}
    }

    public static Object readRequest(BufferServletRequest request,HTTPProtocolConfig config) 
    		throws IOException{
    	HTTPBaseConfig conf = config.getReqConfig();
    	// The factory chooses a reader from the buffered request, and that reader decodes it using
    	// only the request part of the config.
    	return RequestReaderSimpleFactory.getInstance().createReader(request).read(conf);
    }
    
    public static HttpResponse writeRequest(HttpClient httpClient,Object[] param,HTTPProtocolConfig config) 
    		throws IOException{
    	// Passing a null context means the HTTP method always comes from the request config.
    	return writeRequest(httpClient,param,config, null);
    }
    
    public static HttpResponse writeRequest(HttpClient httpClient,Object[] param,HTTPProtocolConfig config,RequestContext ctx) 
    		throws IOException{
    	
    	// This changes the shared config object itself: once the request URI is null or empty it
    	// is filled from the common config, so later calls with the same config see that URI.
    	if(config.getReqConfig().getUri()==null||"".equals(config.getReqConfig().getUri())){
    		config.getReqConfig().setUri(config.getCommonConfig().getUri());
    	}
    	
    	try{
    		
    		// 上下文中指定的HTTP方法优先，否则使用请求配置中的方法
    		String httpMethod="";
    		if(ctx!=null){
    			httpMethod=(String)ctx.getAttribute("HTTP_METHOD");	
    		}
    		
    		// The method is picked here. For example, a context attribute "GET" is used over a
    		// config method of "post", while a missing or blank attribute falls back to the config
    		// method.
    		if(httpMethod==null||httpMethod.trim().length()<=0){
    			httpMethod=config.getReqConfig().getMethod();
    		}

    		// Only param[0] is sent. An empty array throws ArrayIndexOutOfBoundsException, which
    		// the catch below turns into an IOException.
    		return RequestWriterSimpleFactory.getInstance().createWriter(httpMethod, httpClient, config).write(param[0],config.getReqConfig(), ctx);
    	}catch(Exception ex){
    		ex.printStackTrace();
    		log.error(ex.getMessage(),ex);
    		throw new IOException(ex.getMessage());
    	}
    }
    
    
    public static Object readResponse(HttpResponse response,HTTPProtocolConfig config) 
    		throws IOException{
    	ResponseReader reader = new ResponseReader(response);
    	try{
    		return reader.read(config.getRespConfig());    	
    	}catch(Exception ex){
    		log.error(ex.getMessage(),ex);
    		throw new IOException(ex.getMessage());
    	}
    }
    
    public static Object readResponse(HttpResponse response,HTTPProtocolConfig config,RequestContext ctx) 
    		throws IOException{
    	// Unlike the two-argument overload, the reader here also gets the context and the full
    	// config.
    	ResponseReader reader = new ResponseReader(response,ctx,config);
    	try{	    		
    		return reader.read(config.getRespConfig());
    	}catch(Exception ex){
    		log.error(ex.getMessage(),ex);
    		throw new IOException(ex.getMessage());
    	}
    }
    
    
    public static Object writeAndRead(HttpClient httpClient,Object[] param,HTTPProtocolConfig config) 
    		throws IOException{

    	return writeAndRead(httpClient, param,config, null);
    }
    
    public static Object writeAndRead(HttpClient httpClient,Object[] param,HTTPProtocolConfig config,RequestContext ctx) 
		throws IOException{
    	HttpResponse response = writeRequest(httpClient,param,config,ctx);
    	if(ctx!=null){
    		// The raw response is stored before it is read, so callers holding the context can
    		// later inspect its status and headers.
    		ctx.setAttribute("httpResponse", response);
    	}
    	
    	return readResponse(response,config,ctx);
    }

}
