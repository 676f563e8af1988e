/*
 * Static helpers that build tuned TCP sockets: a bound listening socket, configured accepted
 * sockets, outbound client sockets with connect and read timeouts, and a retry loop that calls the
 * client factory until one connect succeeds.
 */
package com.renronia.container.protocol.imp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  
 * TCP 网络资源句柄生成处理
 *  
 */
public class TCPSourceHandler {

	private static final Log log = LogFactory.getLog(TCPSourceHandler.class);
	/**
	 * 根据指定的端口生成服务端的SocketListener
	 * 
	 * @param port
	 * @throws IOException
	 */
	public static ServerSocket createServerSocket(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		InetSocketAddress address = new InetSocketAddress(port);
		// Set before bind, because accepted sockets take their receive buffer from the listener
		// and it must be fixed before the socket starts listening.
		server.setReceiveBufferSize(64*1024);
		server.bind(address);
		return server;
	}

	/**
	 * 生成服务端连接Socket
	 * 
	 * @param listener
	 * @param port
	 * @throws IOException
	 */
	public static Socket acceptSocket(ServerSocket listener, int port)
			throws IOException {
		Socket client = listener.accept();
		client.setKeepAlive(true);
		client.setReceiveBufferSize(64*1024);
		client.setReuseAddress(true);
		client.setTcpNoDelay(true);
		// Linger is disabled, so the 10-second value is ignored and close returns at once.
		client.setSoLinger(false, 10);
		return client;
	}

	public static Socket createClientSocket(String serverIP, int serverPort,
			int readTimeout,int connTimeout)throws IOException {
		Socket socket = null;
		socket = new Socket();
		InetSocketAddress inetSocketAddress = new InetSocketAddress(serverIP,serverPort);
		socket.setTcpNoDelay(true);
		socket.setReceiveBufferSize(64 * 1024);
		socket.setSendBufferSize(64 * 1024);
		socket.setSoLinger(false, 0);
		// readTimeout becomes SO_TIMEOUT: a blocking read that waits longer throws
		// SocketTimeoutException, and 0 waits forever.
		socket.setSoTimeout(readTimeout);
		socket.connect(inetSocketAddress, connTimeout);
		if (log.isDebugEnabled()) {
			log.debug("Establish socket connection with remote server on "
					+ serverIP + ":" + serverPort);
		}
		return socket;
	}
	
	public static Socket reconnect(final String serverIP, final int serverPort,
			final int connTimeout,final int readTimeout,final int count,final int delay) throws IOException{
		// The anonymous Callable runs at once on the calling thread. With count=3, up to three
		// connects are tried, sleeping delay ms after each failure, including the last. With
		// count<=0 no connect is tried and the IOException below is thrown.
		return new Callable<Socket>(){
		     private int retryCount = count;
		     private Socket socket=null;
		     @Override
		     public Socket call() throws IOException{
		       while(retryCount > 0){
		         if(log.isDebugEnabled()){
		        	 log.debug("Reconnect to remote server ["+ serverIP + ":" + serverPort +"], retry count="+retryCount);
		         }
		         retryCount--;
		         try{
		           socket =createClientSocket(serverIP,  serverPort,readTimeout,connTimeout);
		           break;
		         }catch(IOException e){
		        	  try {
		        			e.printStackTrace();
		        			// An interrupt only cuts this pause short; the loop goes on to the
		        			// next attempt.
		        			Thread.sleep(delay);
		        		} catch (InterruptedException e1) {
		        			e1.printStackTrace();
		        		} 
		          }
		       }
		       if(socket == null){
		         throw new IOException("Reconnect with "+serverIP+":"+serverPort+" failed!");
		       }
		       return socket;
		     }
		   }.call();
	}
}
