package com.renronia.container.protocol.http;

public class HTTPConstants {

	/**
     * contains the default encoding
     */
    public static final String DEFAULT_ENCODING = "UTF-8";
    
    /**
     * streaming mode
     */
    public static final String DEFAULT_STREAM_TMODE = "byStream";
    
    /**
     * form mode
     */
    public static final String DEFAULT_FORM_TMODE = "byForm";
    
    
    /**
     * content type
     */
    public static final String DEFAULT_CONTENT_TYPE = "text/html";
    
    
    /**
     * Get method
     */
    public static final String DEFAULT_GET_METHOD = "get";    
    
    /**
     * Post method
     */
    public static final String DEFAULT_POST_MOETHOD = "post";    
    
    /**
     * jetty server
     */
    public static final String DEFAULT_JETTY_SERVER = "jetty";
    
    /**
     * webapp server
     */
    public static final String DEFAULT_WEBAPP_SERVER = "webapp";
    
    /**
     * read timeout
     */
    public static final int DEFAULT_READTIMEOUT = 10000;
    
    /**
     * connect timeout
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    
    /**
     * to bytes
     */
    public static final int DEFAULT_ACTION_TOBYTES = 1;
    

    /**
     * to string
     */
    public static final int DEFAULT_ACTION_TOSTRING = 2;
    

    /**
     * to serializable
     */
    public static final int DEFAULT_ACTION_TOSERIALIZE = 3;
    
    
}
