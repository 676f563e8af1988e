/*
 * Declares a message that renders itself as XML text or as bytes; toBytes may throw.
 */
package com.renronia.container.protocol;

public interface IMessage {
	 
	String type = null;
	 	 
	String toXml();
	
	byte[] toBytes() throws Exception;
	   
}
