/*
 * Contract for a client-side protocol connector: give it a ProtocolConfig, start it, exchange
 * messages through send and receive with a RequestContext, then stop it; callers can also read or
 * set the started flag directly.
 */
package com.renronia.container.protocol;

import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.config.ProtocolConfig;

import java.io.IOException;

public interface ClientConnector {
  
  void setConfig(ProtocolConfig config);
  
  ProtocolConfig getConfig();
  
  void start() throws ProtocolException;
  
  void stop() throws ProtocolException;
  
  boolean isStarted();
  
  void setStarted(boolean started);
  
  int getProtocolMode();
  
  Object receive(RequestContext context) throws IOException;
  
  Object send(RequestContext context) throws IOException;
}
