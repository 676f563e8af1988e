package com.renronia.container.core.sclite.trans;

public interface Rule {
  
  String getName();
  
  VarType getType();
  
  String getValue();

}
