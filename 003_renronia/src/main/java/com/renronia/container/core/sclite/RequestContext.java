package com.renronia.container.core.sclite;

import java.util.Map;

public interface RequestContext {
  
  void setProperty(String key, String value);
  
  void setAttribute(String key, Object value);
  
  void setAttributes(Map<String, Object> attributes);
  
  void setProperties(Map<String, String> properties);
  
  Object getAttribute(String key);
  
  Map<String, Object> getAttributes();
  
  String getProperty(String key);
  
  Map<String, String> getProperties();
  
  String getText(String key);
  
  Object getValue(String key);
  
  String getSessionId();
  
  void clear();

}
