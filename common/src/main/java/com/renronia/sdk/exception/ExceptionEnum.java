package com.renronia.sdk.exception;

/** 
 *  Each SDK Exception Defines Should Implement This Interface.
 */
public interface ExceptionEnum {
    
    /**
     * Gets the int code.
     *
     * @return the int code
     */
    int getCode();
    
    /**
     * Gets the message.
     *
     * @return the message
     */
    String getMessage();
}
