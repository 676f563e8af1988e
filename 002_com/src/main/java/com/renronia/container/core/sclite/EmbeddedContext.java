/*
 * Keeps a context's named properties as PropertyBean entries in one mutable map, plus an optional
 * list of merge rules. clone() builds a fresh context from ScliteFactory that holds the same
 * entries and its own copy of the rule list.
 */
package com.renronia.container.core.sclite;

import com.renronia.container.core.sclite.trans.IEmbeddedContext;
import com.renronia.container.core.sclite.trans.IRule;
import com.renronia.container.core.sclite.trans.PropertyBean;
import com.renronia.container.core.sclite.trans.PropertyType;
import com.renronia.container.sclite.ScliteFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 *内部上下文
 */
public class EmbeddedContext implements IEmbeddedContext {

	/**
	 * Keyed by property name, so each setValue replaces any bean already stored under that name.
	 */
	private Map<String,PropertyBean> values = new HashMap();
	private List<IRule> mergeRules = null;
	
	/**
	 * 获取值，暂时没有FLUSH
	 */
	public PropertyBean getValue(String name) {
		return values.get(name);
	}

	
	/**
	 * 获取Values
	 */
	public Map<String, PropertyBean> getValues() {
		// Returns the live map, so changes made through it alter this context; clone() relies on
		// this to fill the new context.
		return this.values;
	}
	
	/**
	 * 获取指定类型的属性值
	 */
	public Map<String, PropertyBean> getValues(PropertyType type) {
		Map<String, PropertyBean> result = new HashMap<String, PropertyBean>();
		for (String key : values.keySet()) {
			// Types are matched by reference equality, and matches go into a new map, so adding or
			// removing keys in the result leaves this context untouched.
			if(values.get(key).getType() == type)
				result.put(key, values.get(key));
		}
		return result;
	}
	
	/**
	 * 移除值
	 */
	public PropertyBean removeValue(String name) {
		return values.remove(name);
	}
	
	/**
	 * 设置值
	 */
	public void setValue(String name, String value, PropertyType type) {
		PropertyBean bean = new PropertyBean(name, value, type, -1);
		this.values.put(name, bean);
	}
	
	/**
	 * 设置值
	 */
	public void setValue(String name, PropertyBean bean) {
		this.values.put(name, bean);
	}

	/**
	 * 获取辅助输出对象
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		Set<String> keys = values.keySet();
		for (String key : keys) {
			sb.append(key).append("=").append(values.get(key));
			sb.append(" (").append(values.get(key).getType()).append("); ");
		}
		sb.append("]");
		return sb.toString();
	}
	
	public List<IRule> getMergeRules() {
		return this.mergeRules;
	}
	
	public void setMergeRules(List<IRule> rules) {
		this.mergeRules = rules;
	}
	
	public IEmbeddedContext clone() {
		IEmbeddedContext context = ScliteFactory.newEmbeddedContext();
		// Only the map entries are copied, so both contexts share the same PropertyBean objects.
		context.getValues().putAll(this.getValues());
		if (this.getMergeRules() != null)
			context.setMergeRules(new ArrayList<IRule>(this.getMergeRules()));
		return context;
	}
}
