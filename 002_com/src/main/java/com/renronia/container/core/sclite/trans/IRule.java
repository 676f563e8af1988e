/*
 * Describes one mapping from a source name to a target name and PropertyType.
 */
package com.renronia.container.core.sclite.trans;

/**
 * 
 *映射规则
 */
public interface IRule
{
	public String getSourceName();
	public PropertyType getTargetType();
	public String getTargetName();
}
