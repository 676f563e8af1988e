/*
 * Declares a store of named Variable beans with typed lookup and a rule list. copy returns a
 * separate context, and DefaultContext's clone delegates to it.
 */
package com.renronia.container.core.sclite.trans;

import java.util.List;
import java.util.Map;

public interface Context extends Cloneable {
  
  Variable getBean(String name);
  
  Map<String, Variable> getBeans();
  
  Map<String, Variable> getBeansByType(PropertyType type);
  
  void addBean(String name, String value, PropertyType type);
  
  void putBean(String name, Variable bean);
  
  Variable removeBean(String name);
  
  void setRules(List<Rule> rules);
  
  List<Rule> getRules();
  
  Context copy();

}
