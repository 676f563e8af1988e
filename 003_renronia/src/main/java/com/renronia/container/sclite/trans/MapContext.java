/*
 * Stores variables by id in a HashMap, plus an optional list of conversion rules that stays null
 * until setRules is called. getBeans returns the live map, so callers can change this context's
 * variables through it. copy uses that same map to fill a new context. Copies are shallow: the new
 * context gets its own map and rule list, but shares the Variable and Rule objects.
 */
package com.renronia.container.sclite.trans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.renronia.container.core.sclite.trans.Context;
import com.renronia.container.core.sclite.trans.Rule;
import com.renronia.container.core.sclite.trans.PropertyType;
import com.renronia.container.core.sclite.trans.Variable;

/*
 * 基于Map实现的上下文类
 * 管理多元类型（SC变量、转换规则等）
 */
public final class MapContext implements Context {

	// 存储上下文中的Bean列表
	private Map<String, Variable> entries = new HashMap<String, Variable>();
	
	// 存储上下文中的规则表
	private List<Rule> rules = null;
	
	// 构造函数
	public MapContext() {}
	
	/*
	 * 根据ID标识获取内部的SC上下文Bean
	 * @see com.renronia.container.core.sclite.trans.Context#getBean(java.lang.String)
	 */
	@Override
	public Variable getBean(String id) {
		return entries.get(id);
	}

	/*
	 * 获取SC上下文的所有Bean对象列表
	 * @see com.renronia.container.core.sclite.trans.Context#getBeans()
	 */
	@Override
	public Map<String, Variable> getBeans() {
		// The caller gets the backing map itself, so its puts and removes change this context.
		// copy() relies on this to fill a new context.
		return entries;
	}

	/*
	 * 根据SC变量类型获取Bean的子集
	 * @see com.renronia.container.core.sclite.trans.Context#getBeansByType(com.renronia.container.core.sclite.trans.VarType)
	 */
	@Override
	public Map<String, Variable> getBeansByType(PropertyType type) {
		// 创建子集容器容器
		Map<String, Variable> vars = new HashMap<String, Variable>();
		// Scans every entry, so cost grows with the number of variables. Types are compared with
		// ==, so a match means the same PropertyType reference.
		for (String key: entries.keySet()) {
			// 从entrys中取出Variable对象
			Variable var = entries.get(key);
			// 根据var.type来判断，如果匹配则放入vars集合中。
			if (var.getType() == type) {
				vars.put(key, entries.get(key));
			}
		}
		// The result is a new map, so adding or removing keys in it leaves this context alone. The
		// Variable objects in it are still shared with this context.
		return vars;
	}

	/*
	 * 移除SC上下文中的某个Bean对象，以ID标识
	 * @see com.renronia.container.core.sclite.trans.Context#removeBean(java.lang.String)
	 */
	@Override
	public Variable removeBean(String id) {
		return entries.remove(id);
	}

	/*
	 * 创建一个新的Bean对象
	 * 若改Bean对象的key存在，则覆盖
	 * @see com.renronia.container.core.sclite.trans.Context#addBean(java.lang.String, java.lang.String, com.renronia.container.core.sclite.trans.VarType)
	 */
	@Override
	public void addBean(String id, String value, PropertyType type) {
		Variable bean = new Variable(id, value, type, -1);
		entries.put(id, bean);
	}

	/*
	 * 添加一个存在的Bean对象，若key存在，则覆盖
	 * @see com.renronia.container.core.sclite.trans.Context#putBean(java.lang.String, com.renronia.container.core.sclite.trans.Variable)
	 */
	@Override
	public void putBean(String id, Variable bean) {
		entries.put(id, bean);
	}

	/*
	 * 以字符串的形式转储输出当前SC变量上下文中的变量
	 * @see java.lang.Object#toString()
	 */ 
	@Override
	public String toString() {
		// Entries come out in HashMap order, which is unspecified. Each entry ends with "; ", so
		// two entries look like "[a=x (T1); b=y (T2); ]" and an empty context gives "[]".
		StringBuffer sb = new StringBuffer("[");
		for (String key: entries.keySet()) {
			sb.append(key).append("=").append(entries.get(key));
			sb.append(" (").append(entries.get(key).getType()).append("); ");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * 以列表的形式获取转换规则表列表
	 * @return
	 */
	@Override
	public List<Rule> getRules() {
		// Returns null until setRules has been called. Otherwise it returns the list held here,
		// not a copy.
		return this.rules;
	}
	
	/**
	 * 以列表的形式设置转换规则表列表
	 * @param rules
	 */
	@Override
	public void setRules(List<Rule> rules) {
		this.rules = rules;
	}

	/*
	 * 重写Object对象clone方法
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Delegates to copy() and never calls super.clone(), so no CloneNotSupportedException is
		// raised here.
		return this.copy();
	}

	/*
	 * 创建并复制一个MapContext对象
	 * @see com.renronia.container.core.sclite.trans.Context#copy()
	 */
	@Override
	public Context copy() {
		Context ctx = new MapContext();
		// Variables are added through the new context's live map. Both contexts then point at the
		// same Variable objects, but later adds or removes in one do not show in the other.
		ctx.getBeans().putAll(this.entries);
		// A null rule list stays null in the copy. Otherwise the copy gets a new ArrayList holding
		// the same Rule objects.
		if (this.rules != null) {
			ctx.setRules(new ArrayList<Rule>(this.rules));
		}
		return ctx;
	}
	
}
