package com.renronia.container.core.sclite.trans;

import java.io.Serializable;

public final class Variable implements Serializable {
  
  private String name;
  
  private String value;
  
  private VarType type;
  
  private int depth = -1;
  
  public Variable(String name, String value, VarType type, int depth) {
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
  
  public final VarType getType() {
    return type;
  }
  
  public final int getDepth() {
    return depth;
  }
}
