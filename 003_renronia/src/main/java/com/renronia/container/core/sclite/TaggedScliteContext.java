/*
 * Adds a tag and a reset call to request state.
 */
package com.renronia.container.core.sclite;

public interface TaggedScliteContext extends RequestContext {
  
  String getTag();
  
  void reset();
}
