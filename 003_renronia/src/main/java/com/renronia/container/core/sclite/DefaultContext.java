/*
 * Keeps named Variable beans in a HashMap along with an optional list of rules, and can filter the
 * beans by PropertyType. copy builds a MapContext that holds the same Variable objects and a new
 * list containing the same rules. clone returns that copy, so a cloned context is a MapContext,
 * not a DefaultContext.
 */
package com.renronia.container.core.sclite;

import com.renronia.container.core.sclite.trans.Context;
import com.renronia.container.core.sclite.trans.PropertyType;
import com.renronia.container.core.sclite.trans.Variable;
import com.renronia.container.sclite.trans.MapContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DefaultContext implements Context {
  
  private Map<String, Variable> beans = new HashMap<String, Variable>();
  
  /**
   * Stays null until setRules is called. getRules returns whatever list was stored, not a copy.
   */
  private List<com.renronia.container.core.sclite.trans.Rule> rules = null;
  
  @Override
  public final com.renronia.container.core.sclite.trans.Variable getBean(String name) {
    return beans.get(name);
  }
  
  @Override
  public final Map<String, com.renronia.container.core.sclite.trans.Variable> getBeans() {
    return beans;
  }
  
  @Override
  public final Map<String, com.renronia.container.core.sclite.trans.Variable> getBeansByType(PropertyType t) {
    Map<String, com.renronia.container.core.sclite.trans.Variable> result = new HashMap<String, com.renronia.container.core.sclite.trans.Variable>();
    // Types are compared by identity. The result is a new map, so adding or removing entries in it
    // leaves the beans unchanged.
    for (String key : beans.keySet()) {
      if (beans.get(key).getType() == t) {
        result.put(key, beans.get(key));
      }
    }
    return result;
  }
  
  @Override
  public final com.renronia.container.core.sclite.trans.Variable removeBean(String name) {
    return beans.remove(name);
  }
  
  @Override
  public final void addBean(String name, String value, PropertyType type) {
    // Beans built here always get depth -1, and an existing bean with the same name is replaced.
    com.renronia.container.core.sclite.trans.Variable bean = new com.renronia.container.core.sclite.trans.Variable(name, value, type, -1);
    beans.put(name, bean);
  }
  
  @Override
  public final void putBean(String name, com.renronia.container.core.sclite.trans.Variable bean) {
    beans.put(name, bean);
  }
  
  @Override
  public final String toString() {
    StringBuffer sb = new StringBuffer("[");
    // Each entry prints as "key=bean (type); " inside the outer brackets, in HashMap iteration
    // order.
    for (String key : beans.keySet()) {
      sb.append(key).append("=").append(beans.get(key));
      sb.append(" (").append((beans.get(key)).getType()).append("); ");
    }
    sb.append("]");
    return sb.toString();
  }
  
  @Override
  public final List<com.renronia.container.core.sclite.trans.Rule> getRules() {
    return rules;
  }
  
  @Override
  public final void setRules(List<com.renronia.container.core.sclite.trans.Rule> rules) {
    this.rules = rules;
  }
  
  @Override
  public final com.renronia.container.core.sclite.trans.Context copy() {
    Context context = new MapContext();
    context.getBeans().putAll(beans);
    // The list is copied so that later additions to either context's rules do not reach the other.
    // A null list leaves the copy's rules unset.
    if (rules != null) context.setRules(new java.util.ArrayList<com.renronia.container.core.sclite.trans.Rule>(rules));

    return context;
  }
  
  @Override
  public final Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
