/*
 * Opens TCP sockets with 64 KB buffers. On the server side, one helper binds a listening socket
 * and another accepts one client; on the client side, connect applies read and connect timeouts.
 * Each helper closes, in its finally block, a socket that failed to bind, connect or be accepted.
 * connectWithRetry wraps connect in a bounded retry loop with a pause after each failure and runs
 * it on the calling thread.
 */
package com.renronia.container.protocol.imp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketConnector {

    private static final Log log = LogFactory.getLog(SocketConnector.class);

    /**
     * Returns null only if the ServerSocket constructor fails. If binding fails, the socket is
     * closed but still returned, so callers must check isBound.
     */
    private static ServerSocket bindServerSocket(int port) {
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket();
            InetSocketAddress socAdd = new InetSocketAddress(port);
            serverSocket.setReceiveBufferSize(1024 * 64);
            serverSocket.bind(socAdd);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (serverSocket != null && !serverSocket.isBound()) {
                try {
                    serverSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return serverSocket;
    }

    private static Socket acceptClient(ServerSocket server) {
        Socket clientSocket = null;
        try {
            // Blocks until a client arrives; if accept throws, null is returned.
            clientSocket = server.accept();
            clientSocket.setKeepAlive(true);
            clientSocket.setReceiveBufferSize(1024 * 64);
            clientSocket.setReuseAddress(true);
            clientSocket.setTcpNoDelay(true);
            // Linger is disabled, so the 10-second value has no effect.
            clientSocket.setSoLinger(false, 10);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // If accept succeeded but an option setter threw, the socket is still connected, so it
            // stays open and is returned.
            if (clientSocket != null && !clientSocket.isConnected()) {
                try {
                    clientSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return clientSocket;
    }

    /**
     * The options are set before connect so they are in place before the connection exists.
     * readTimeout bounds each blocking read, not the connect, and a connectTimeout of 0 waits
     * indefinitely.
     */
    public static Socket connect(String hostName, int port, int readTimeout, int connectTimeout) throws IOException {
        Socket socket = new Socket();
        InetSocketAddress socAdd = new InetSocketAddress(hostName, port);
        try {
        	socket.setTcpNoDelay(true);
        	socket.setReceiveBufferSize(1024*64);
        	socket.setSendBufferSize(1024*64);
        	socket.setSoLinger(false, 0);
            socket.setSoTimeout(readTimeout);
            socket.connect(socAdd, connectTimeout);
            if (log.isDebugEnabled()) {
                log.debug("Establish socket connection with remote server on " +
                          hostName + ":" + port);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                // On any failure the socket is closed here before the exception reaches the
                // caller, so no half-open socket is left behind.
                if (!socket.isConnected()) socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return socket;
    }

    /**
     * connectTimeout comes before readTimeout in this signature, but connect takes readTimeout
     * first; the call below passes them in connect's order.
     */
    private static Socket connectWithRetry(final String hostName,
                                           final int port, final int connectTimeout, final int readTimeout, 
                                           final int reconnectCount, final int reConnectInterval) throws IOException {
        // The anonymous Callable is built and retryConnect is invoked immediately, so all attempts
        // run on the caller's thread.
        return new Callable<Socket>() {
                public Socket retryConnect() throws IOException {
                    Socket socket = null;
                    int reconn = reconnectCount;
                    // Example: with reconnectCount 3 and failures on the first two tries, connect
                    // is called three times with two sleeps. With reconnectCount 0 the loop never
                    // runs and the IOException below is thrown.
                    while (reconn > 0) {
                        if (log.isDebugEnabled()) {
                            log.debug("Reconnect to remote server [" +
                                      hostName + ":" + port +
                                      "], retry count=" + reconn);
                        }
                        reconn--;
                        try {
                            socket = SocketConnector.connect(hostName, port, readTimeout, connectTimeout);
                        } catch (Exception e) {
                            try {
                                e.printStackTrace();
                                Thread.currentThread();
                                // The pause also follows the last failed attempt before the loop
                                // ends.
                                Thread.sleep(reConnectInterval);
                            } catch (InterruptedException ex) {
                                // An interrupt during the pause is only logged, and the next
                                // attempt goes ahead.
                                ex.printStackTrace();
                            }
                            continue;
                        }
                        break;
                    }
                    if (socket == null) {
                        throw new IOException("Reconnect with " + hostName +
                                              ":" + port + " failed!");
                    }
                    return socket;
                }

                @Override
                public Socket call() throws Exception {
                    return retryConnect();
                }
            }.retryConnect();
    }
}
