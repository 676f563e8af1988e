/*
 * Declares readiness, reset, data-presence, label and response-byte operations for a handler.
 */
package com.renronia.container.util.common;

public interface ServiceHandler {
	
    public boolean isReady();
    
    public void reset();
    
    public boolean hasData();
    
    public String getLabel();
    
    public byte[] getResponseData();
}
