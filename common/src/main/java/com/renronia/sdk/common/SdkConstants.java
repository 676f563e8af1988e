package com.renronia.sdk.common;

/**
 * This class is to define the constants of API.
 */
public final class SdkConstants {

    /** The approveDev URI.*/
	public static String approveDevPath = "/api/approveDev";
	
    /** The path name of API.*/
	private static String apiPath = "api";
	
    /** The version of SDK.*/
	private static String sdkVersion = "1.0.6";
	
    /** The prefix of SDK.*/
	private static String sdkPrefix = "sdk";
	
    /** Business Sequence Number*/
	private static String bussSeqNoKey = "BussSeqNo";
	
    /** POST method*/
	private static String postMethod = "POST";

    /** GET method*/
	private static String getMethod = "GET";
	
	/** Key:ApplicationID */
	public static String applicationIdKey = "ApplicationID";
		
	/** Reserved. */
	private static String reservedS = null;
	
	/** Reserved. */
	private static String reservedT = null;
	
	/** Key:RsaSign */
	public static String rsaSignKey = "RsaSign";
	
	/** Key:AppAccessToken */
	public static String appAccessTokenKey = "AppAccessToken";
	
	/** Key:SDKType */
	public static String sdkTypeKey = "SDKType";
	
    /** Key:SdkSeid */
	public static String sdkSeidKey = "SdkSeid";    
    
    /** Key:RandomNumber */
	public static String randomNumberKey = "RandomNumber";
	
	/** Reserved. */
	private static String reservedU = null;
	
	/** Key:RequestMode */
	public static String requestModeKey = "RequestMode";
		
	/** Key:SdkVersionNo Describe:SDK Version Number	 */
	public static String sdkVersionNoKey = "SdkVersionNo";
   
	/** Key:ApiVersionNo Describe:API Version Number	 */
	public static String apiVersionNoKey = "ApiVersionNo";
	
	/** Key:TxnTime Describe:Transaction time stamp */
	public static String txnTimeKey = "TxnTime";
	
	/** Key:ValidTerm Describe:Expiration Date for one time key */
	public static String validTermKey = "ValidTerm";
    
	/** Reserved. */
	private static String reservedV = null;
	
    /** Reserved. */
	private static String reservedW = null;
    
    /** Key:DN */
    private static String dnKey = "DN";
    
    /** Key:PK */
    private static String pkKey = "PK"; 
}
