/*
 * Static helpers that move objects across HTTP in both directions: on the server side they decode
 * a buffered servlet request and encode a servlet response, and on the client side they send the
 * first argument through an HttpClient and decode the reply. Settings come from
 * HTTPProtocolConfig. Its request part is used for outgoing requests and incoming reads, and its
 * response part for replies. writeAndRead chains writeRequest and readResponse, and when a context
 * is given it stores the raw HttpResponse there before decoding.
 */
package com.renronia.container.protocol.http;

import com.renronia.container.core.sclite.IBaseContext;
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
	
	public static void writeResponse(HttpServletResponse response, Object obj,HTTPProtocolConfig config)throws IOException{
		ResponseWriter writer = new ResponseWriter(response);
        try {
			writer.write(obj,config.getRespConfig());
		} catch (Exception e) {
			log.error(e.getMessage(),e);
            // Any exception from the writer is logged and rethrown as an IOException that carries
            // only the message text.
            throw new IOException(e.getMessage());
		}
	}
	
	public static Object readRequest(BufferServletRequest request,HTTPProtocolConfig config)throws IOException{		
		HTTPBaseConfig bc = config.getReqConfig();
		// The reader type depends on the request's HTTP method; exceptions from it are not logged
		// or wrapped here.
		return RequestReaderSimpleFactory.getInstance().createReader(request).read(bc);
	}
	
	public static HttpResponse writeRequest(HttpClient httpClient,Object[] objs,HTTPProtocolConfig config)throws IOException{	
		return writeRequest(httpClient,objs, config,null);
	}

	public static HttpResponse writeRequest(HttpClient httpClient,Object[] objs,HTTPProtocolConfig config,IBaseContext ctx)throws IOException{
		HttpResponse response = null;		
		// A null or empty request URI falls back to the common URI, set on the object returned by
		// getReqConfig().
		if(config.getReqConfig().getUri() == null || "".equals(config.getReqConfig().getUri()))
			config.getReqConfig().setUri(config.getCommonConfig().getUri());
		try {
			// a method set in the context overrides the configured one
			String method = ctx != null ? ctx.getDelocalizedValue("HTTP_METHOD") : null;
			// A null or all-blank context value, e.g. "  ", trims to length 0 and falls back to
			// the configured method.
			method = method == null || method.trim().length()<=0 ? config.getReqConfig().getMethod() : method;
			// Only objs[0] is sent; an empty array throws ArrayIndexOutOfBoundsException, which is
			// caught below and rethrown as IOException.
			response = RequestWriterSimpleFactory.getInstance().createWriter(method,httpClient,config).write(objs[0],config.getReqConfig(),ctx);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage(),e);
            throw new IOException(e.getMessage());
		} 
        return response;
	}

	public static Object readResponse(HttpResponse response,HTTPProtocolConfig config)throws IOException{
		ResponseReader reader = new ResponseReader(response);
        Object result = null;
        try {
			result = reader.read(config.getRespConfig());
		} catch (Exception e) {
			log.error(e.getMessage(),e);
            throw new IOException(e.getMessage());
		}
		return result;
	}

	public static Object readResponse(HttpResponse response,HTTPProtocolConfig config, IBaseContext ctx)throws IOException{
		// Unlike the two-argument form, the reader also receives the context and config.
		ResponseReader reader = new ResponseReader(response, ctx, config);
        Object result = null;
        try {
			result = reader.read(config.getRespConfig());
		} catch (Exception e) {
			log.error(e.getMessage(),e);
            throw new IOException(e.getMessage());
		}
		return result;
	}
	
	public static Object writeAndRead(HttpClient httpClient,Object[] objs,HTTPProtocolConfig config)throws IOException{
		return writeAndRead(httpClient,objs, config,null);
	}
	
	public static Object writeAndRead(HttpClient httpClient,Object[] objs,HTTPProtocolConfig config,IBaseContext ctx)throws IOException{
		HttpResponse response = writeRequest(httpClient,objs,config,ctx);
		// The raw response is stored in the context before decoding, so it stays there even if
		// readResponse then fails.
		if (ctx != null)
			ctx.setLocalizedValue("httpResponse", response);
		return readResponse(response,config,ctx);
	}
}
