package com.renronia.sdk.common;

/**
 * <p>Title: SdkConstants.java</p>
 * <p>Description: 常量定义类</p>
 */
public final class SdkConstants {

    /** 认证接口路径 */
    private static String approveDevPath = "/api/approveDev";

    /** APIPath */
    private static String apiPrefix = "api";

    /** SDK版本号*/
    private static String sdkVersion = "1.0.8";
    
    /** API应用名 */
    private static String serviceName = "sdk";
    
    /** 业务请求流水号 */
    private static String bussSeqNoKey = "BussSeqNo";
    
    /** HTTP POST请求 */
    private static String httpPost = "POST";

    /** HTTP GET请求 */
    private static String httpGet = "GET";
    
    /** 请求应用编号 */
    public static String applicationIdKey = "ApplicationID";

    /** 常量 */
    @SuppressWarnings("unused")
    private static String reserved1;

    /** 常量 */
    @SuppressWarnings("unused")
    private static String reserved2;

    /** 公钥签名 */
    public static String rsaSignKey = "RsaSign";
    
    /** accessToken Key的名称*/
    public static String appAccessTokenKey = "AppAccessToken";
    
    /**SDK类型*/
    public static String sdkTypeKey = "SDKType";

    /**设备id*/
    public static String sdkSeidKey = "SdkSeid";
    /**随机数*/
    public static String randomNumberKey = "RandomNumber";
    /** 常量 */
    @SuppressWarnings("unused")
	private static String reserved3;

    /**请求模式*/
    public static String requestModeKey = "RequestMode";
    
    /**SDK版本号*/
    public static String sdkVersionNoKey = "SdkVersionNo";
    
    /**Sdk ApiVersionNo*/
    public static String apiVersionNoKey = "ApiVersionNo";
    
    /**发送报文的时间戳TxnTime*/
    public static String txnTimeKey = "TxnTime";
    
    /**时间戳有效期*/
    public static String validTermKey = "ValidTerm";
  
    /**常量*/
    @SuppressWarnings("unused")
	private static String reserved4;

    /**常量*/
    @SuppressWarnings("unused")
	private static String reserved5;
    
    /** DN */
    private static String dnKey = "DN";
    
    /** 公钥 */
    private static String pkKey = "PK";

    /** ESBAPI */
    private static String esbApiKey = "ESBAPI";

}
