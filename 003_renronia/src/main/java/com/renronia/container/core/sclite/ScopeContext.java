/*
 * Extends request state with typed variables, a push and pop stack, a pending Context and
 * sub-context, and rule and Variable maps. Scoped transformation state can therefore live
 * alongside the request's attributes and variables.
 */
package com.renronia.container.core.sclite;

import com.renronia.container.core.sclite.trans.Context;
import com.renronia.container.core.sclite.trans.PropertyType;

import java.util.List;
import java.util.Map;

public interface ScopeContext extends RequestContext {
  
  void setVar(String name, String value, PropertyType type);
  
  /**
   * The depth given here can fill Variable's depth field, whereas DefaultContext.addBean always
   * uses -1.
   */
  void setVarAtDepth(String name, String value, PropertyType type, int depth);
  
  PropertyType getVarType(String name);
  
  Map<String, String> getVarsByType(PropertyType type);
  
  void setPendingContext(Context context);
  
  Context getPendingContext();
  
  Context getPendingSubContext();
  
  RequestContext push();
  
  RequestContext pop();
  
  boolean isPushed();
  
  void setPushed(boolean pushed);
  
  List<String> getStacks();
  
  void setStacks(List<String> stacks);
  
  int getStackSize();
  
  void setRules(List<com.renronia.container.core.sclite.trans.Rule> rules);
  
  List<com.renronia.container.core.sclite.trans.Rule> getRules();
  
  Map<String, com.renronia.container.core.sclite.trans.Variable> getVariables();
  
  void setVariables(Map<String, com.renronia.container.core.sclite.trans.Variable> beans);

}
