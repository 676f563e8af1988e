package com.renronia.sdk.exception;

/**
 * Error codes of the service.
 */
public final class SdkErrorCodes {
    
    /** The Constant Service_Exception_Code. */
    private static String primaryCode = "110112";
    
    /** The Constant Service_Unavailable_Exception_Code.  */
    private static String secondaryCode = "110110";
}
