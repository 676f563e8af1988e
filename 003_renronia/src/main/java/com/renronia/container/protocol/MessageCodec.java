/*
 * Declares a named message that can be encoded to a byte array.
 */
package com.renronia.container.protocol;

public interface MessageCodec {
  
  public static final String NAME = null;
  
  String getName();
  
  byte[] toBytes() throws Exception;
}
