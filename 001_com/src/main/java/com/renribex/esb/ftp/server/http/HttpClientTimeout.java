/*
 * Holds JVM-wide connect and read timeouts in milliseconds, copying them into NetworkClient's
 * inherited static defaults at class load and on each setter call.
 */
package com.renribex.esb.ftp.server.http;

import sun.net.NetworkClient;

public class HttpClientTimeout extends NetworkClient {
    /**
     * Ten seconds.
     */
    private static int connTimeout = 10 * 1000;

    /**
     * Thirty seconds.
     */
    private static int soTimeout = 30 * 1000;

    static {
        //设置NetworkClient默认连接超时
        defaultConnectTimeout = connTimeout;
        //设置NetworkClient默认socket超时
        defaultSoTimeout = soTimeout;
    }

    public static void setDefaultConnectTimeout(int timeout) {
        connTimeout = timeout;
        defaultConnectTimeout = timeout;
    }

    public static int getDefaultConnectTimeout() {
        return connTimeout;
    }

    public static void setDefaultSoTimeout(int timeout) {
        // On a "1.4" version, 30000 is stored as 15000, and the getter then returns 15000.
        String java_version = System.getProperty("java.version");
        // JDK 1.4 下socket超时取一半
        if (java_version != null && java_version.startsWith("1.4"))
            soTimeout = timeout / 2;
        else
            soTimeout = timeout;
        // The getter reads soTimeout, so both stay in step.
        defaultSoTimeout = soTimeout;
    }

    public static int getDefaultSoTimeout() {
        return soTimeout;
    }
}
