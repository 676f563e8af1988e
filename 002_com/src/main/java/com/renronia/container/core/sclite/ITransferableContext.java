/*
 * Extends the systemic context with Delocalized values tagged by PropertyType, one attachable
 * embedded context, a stack of String entries with a pushed flag, and merge rules that each pair a
 * source name with a target name and type.
 */
package com.renronia.container.core.sclite;

import com.renronia.container.core.sclite.trans.IEmbeddedContext;
import com.renronia.container.core.sclite.trans.IRule;
import com.renronia.container.core.sclite.trans.PropertyBean;
import com.renronia.container.core.sclite.trans.PropertyType;

import java.util.List;
import java.util.Map;

/**
 * 
 *可转移上下文，如流水线上的信用卡，所携带的相关信息. 包含内部上下文和堆栈.
 */
public interface ITransferableContext extends ISystemicContext{
	public void setDelocalizedValue(String key, String value, PropertyType type);
	/**
	 * This overload also takes an int depth, matching the depth that PropertyBean stores beside
	 * name, value and type.
	 */
	public void setDelocalizedValue(String key, String value, PropertyType type, int depth);
	public PropertyType getPropertyType(String key);
	public Map<String, String> getDelocalizedValues(PropertyType propertyType);
	public void setEmbeddedContext(IEmbeddedContext context);
	public IEmbeddedContext getEmbeddedContext();
	public IEmbeddedContext removeEmbeddedContext();
	/**
	 * Push and pop each return an IBaseContext, while getStack exposes the stack as a String list.
	 */
	public IBaseContext pushStack();
	public IBaseContext popStack();
	public boolean isPushed();
	public void setPushed(boolean isPushed);
	public List<String> getStack();
	public void setStack(List<String> stacks);
	public int getStackSize();
	public void setMergeRules(List<IRule> rules);
	public List<IRule> getMergeRules();
	/**
	 * Beans are keyed by String name.
	 */
	public Map<String, PropertyBean> getDelocalizedBeans();
	public void setDelocalizedBeans(Map<String, PropertyBean> values);
}
