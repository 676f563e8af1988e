/*
 * Holds an immutable source-to-target mapping with a target property type. Null names become empty
 * strings, so the later methods never see null fields. Equality and hashing depend only on the
 * source and target names. The type does not take part, so two rules that differ only in type are
 * equal and hash alike.
 */
package com.renronia.container.sclite.trans;

import com.renronia.container.core.sclite.trans.Rule;
import com.renronia.container.core.sclite.trans.PropertyType;

/**
 * 默认的规则实现（不可变）
 * 实现“源-目标”的转换映射关系
 */
public final class DefaultRule implements Rule {

	// 定义分隔符
	private static final char SEPARATOR = '~';
	
	// 内部定义的源值
	private String source = null;
	
	// 内部定义的目标值
	private String target = null;
	
	// 内部定义数据的目标值类型
	private PropertyType type = null;

	/**
	 * 创建一个只读的规则映射
	 * @param source
	 * @param target
	 * @param type
	 */
	public DefaultRule(String source,String target, PropertyType type) {
		// A null source or target becomes "", so a rule built with (null, "b") hashes from the
		// string "~b".
		this.source = source==null?"":source;
		this.target = target==null?"":target;
		this.type = type;
	}

	/*
	 * 获取规则标识
	 * @see com.renronia.container.core.sclite.trans.Rule#getName()
	 */
	@Override
	public String getSourceName() {
		return this.source;
	}

	/*
	 * 获取规则值
	 * @see com.renronia.container.core.sclite.trans.Rule#getValue()
	 */
	@Override
	public String getTargetName() {
		return this.target;
	}

	/**
	 * 获取规则的值类型
	 * @return
	 */
	@Override
	public PropertyType getTargetType() {
		return this.type;
	}
	
	/*
	 * 以“源~目标”字符串计算哈希值
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash is built from "source~target" and leaves the type out, which keeps it
		// consistent with equals. Pairs such as ("a~", "b") and ("a", "~b") produce the same
		// string, but equals still tells them apart.
		String hashstr = new StringBuffer(this.source).append(
				SEPARATOR).append(this.target).toString();
		return hashstr.hashCode();
	}
	
	/*
	 * 只读规则的比较
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof Rule))
			return false;
		Rule rule = (Rule) obj;
		// Any Rule implementation can be equal to this one, since only the two names are compared.
		if (rule.getSourceName().equals(this.source) && rule.getTargetName().equals(this.target))
			return true;
		return false;
	}

}
