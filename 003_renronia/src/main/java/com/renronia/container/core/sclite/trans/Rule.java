/*
 * Names a source and a target along with its PropertyType.
 */
package com.renronia.container.core.sclite.trans;

public interface Rule {
  
  String getSourceName();
  
  PropertyType getTargetType();
  
  String getTargetName();

}
