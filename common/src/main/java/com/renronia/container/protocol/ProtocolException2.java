package com.renronia.container.protocol;

public final class ProtocolException2 extends Exception {
  
  private static final long serialVersionUID = -9013333755132821569L;
  
  public ProtocolException2(String msg) {
    super(msg);
  }
  
  public ProtocolException2(String msg, Exception e) {
    super(msg, e);
  }
  
  public ProtocolException2(Exception e) {
    super(e);
  }
}
