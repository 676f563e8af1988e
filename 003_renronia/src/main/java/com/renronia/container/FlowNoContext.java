/*
 * Keeps a flow number per thread in a ThreadLocal, and builds a bracketed prefix from that flow
 * number and a fixed system name.
 */
package com.renronia.container;

public final class FlowNoContext {
  
  private static String systemName = "API";
  
  private StringBuffer buffer = new StringBuffer();
  
  private static ThreadLocal<String> flowNo = new ThreadLocal<String>() {
    @Override
    protected final String initialValue() {
      return "";
    }
  };
  
  /**
   * The shared buffer is cleared first. With flow "42" the result is "[42][API]", and a null or
   * empty flow gives just "[API]".
   */
  private String buildPrefix() {
    buffer.setLength(0);
    String uniqueFlowNo;
    if ((uniqueFlowNo = flowNo.get()) != null && !uniqueFlowNo.equals("")) {
      buffer.append("[").append(uniqueFlowNo).append("]");
    }
    buffer.append("[").append(systemName).append("]");

    return buffer.toString();
  }
  
  public static String getFlowNo() {
    return flowNo.get();
  }
  
  public static void setFlowNo(String flowNo) {
    FlowNoContext.flowNo.set(flowNo);
  }
}
