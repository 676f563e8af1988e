package com.renronia.container.core.sclite;

import com.renronia.container.core.sclite.trans.Context;
import com.renronia.container.core.sclite.trans.PropertyType;

import java.util.List;
import java.util.Map;

public interface ScopeContext extends RequestContext {
  
  void putBean(String name, String value, PropertyType type);
  
  void putBeanWithDepth(String name, String value, PropertyType type, int depth);
  
  PropertyType getBeanType(String name);
  
  Map<String, String> getNamesByType(PropertyType type);
  
  void setContext(Context context);
  
  Context getContext();
  
  Context getDefaultContext();
  
  RequestContext getRequest();
  
  RequestContext getResponse();
  
  boolean isSuccess();
  
  void setSuccess(boolean success);
  
  List<String> getTrace();
  
  void setTrace(List<String> trace);
  
  int getStatus();
  
  void setRules(List<com.renronia.container.core.sclite.trans.Rule> rules);
  
  List<com.renronia.container.core.sclite.trans.Rule> getRules();
  
  Map<String, com.renronia.container.core.sclite.trans.Variable> getBeans();
  
  void setBeans(Map<String, com.renronia.container.core.sclite.trans.Variable> beans);

}
