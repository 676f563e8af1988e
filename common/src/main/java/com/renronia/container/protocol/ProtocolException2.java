package com.renronia.container.protocol;

public final class ProtocolException2 extends Exception {
  
  private static final long serialVersionUID = -9013333755132821569L;
  
  private ProtocolException2(String msg) {
    super(msg);
  }
  
  private ProtocolException2(String msg, Exception e) {
    super(msg, e);
  }
  
  private ProtocolException2(Exception e) {
    super(e);
  }
}
