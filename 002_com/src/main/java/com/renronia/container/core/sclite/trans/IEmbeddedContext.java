/*
 * Declares a cloneable store of PropertyBean entries keyed by name, which can be filtered by
 * PropertyType, with its own merge rule list.
 */
package com.renronia.container.core.sclite.trans;

import java.util.List;
import java.util.Map;

/**
 * 
 *内部上下文接口
 */
public interface IEmbeddedContext extends Cloneable{
	public PropertyBean getValue(String name);
	public Map<String,PropertyBean> getValues();
	public Map<String,PropertyBean> getValues(PropertyType type);
	public void setValue(String name, String value, PropertyType type);
	public void setValue(String name, PropertyBean bean);
	public PropertyBean removeValue(String name);
	public void setMergeRules(List<IRule> rules);
	public List<IRule> getMergeRules();
	/**
	 * Narrows the return type of clone to IEmbeddedContext, so callers need no cast.
	 */
	public IEmbeddedContext clone();
}
