/*
 * Checked exception carrying a message, a cause or both; all three constructors are private, so
 * only this class can create one.
 */
package com.renronia.container.protocol;

public final class ProtocolException extends Exception {
  
  private static final long serialVersionUID = -9013333755132821569L;
  
  private ProtocolException(String msg) {
    super(msg);
  }
  
  private ProtocolException(String msg, Exception e) {
    super(msg, e);
  }
  
  private ProtocolException(Exception e) {
    super(e);
  }
}
