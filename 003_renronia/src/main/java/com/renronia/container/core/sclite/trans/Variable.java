/*
 * Serializable holder for a variable's name, string value, PropertyType and depth. The fields are
 * set only by the constructor, since the class has getters alone.
 */
package com.renronia.container.core.sclite.trans;

import java.io.Serializable;

public final class Variable implements Serializable {
  
  private String name;
  
  private String value;
  
  private PropertyType type;
  
  /**
   * The -1 initializer is always overwritten by the constructor argument.
   */
  private int depth = -1;
  
  public Variable(String name, String value, PropertyType type, int depth) {
    this.name = name;
    this.value = value;
    this.type = type;
    this.depth = depth;
  }
  
  public final String getName() {
    return name;
  }
  
  public final String getValue() {
    return value;
  }
  
  public final PropertyType getType() {
    return type;
  }
  
  public final int getDepth() {
    return depth;
  }
}
