/*
 * Declares per-request state: local and global string variables, object attributes, a serial and a
 * release call. ProtocolContainer stores instances of it in its session map.
 */
package com.renronia.container.core.sclite;

import java.util.Map;

public interface RequestContext {
  
  void setLocalVar(String key, String value);
  
  void setAttribute(String key, Object value);
  
  void addAttributes(Map<String, Object> attributes);
  
  void setGlobalVars(Map<String, String> properties);
  
  Object getAttribute(String key);
  
  Map<String, Object> getAttributes();
  
  String getVar(String key);
  
  Map<String, String> getVarValues();
  
  String removeVar(String key);
  
  Object removeAttribute(String key);
  
  String getSerial();
  
  void release();

}
