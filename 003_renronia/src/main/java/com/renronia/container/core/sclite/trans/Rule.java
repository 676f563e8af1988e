package com.renronia.container.core.sclite.trans;

public interface Rule {
  
  String getName();
  
  PropertyType getType();
  
  String getValue();

}
