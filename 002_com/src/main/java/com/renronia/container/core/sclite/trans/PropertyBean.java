/*
 * Holds one named String value with its PropertyType and an int depth; it has no setters and is
 * Serializable.
 */
package com.renronia.container.core.sclite.trans;

import java.io.Serializable;

/**
 * 
 *属性封装类
 */
public class PropertyBean implements Serializable{
	private String name;
	private String value;
	private PropertyType type;
	private int depth;
	
	public PropertyBean(String name, String value, PropertyType type, int depth) {
		// The -1 is replaced two lines later by the depth argument, so the stored depth is always
		// what the caller passes.
		this.depth = -1;
		
		this.name = name;
		this.value = value;
		this.type = type;
		this.depth = depth;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public PropertyType getType() {
		return this.type;
	}
	
	public int getDepth() {
		return this.depth;
	}
}
