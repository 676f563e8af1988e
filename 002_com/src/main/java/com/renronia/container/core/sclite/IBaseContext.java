/*
 * Declares a context holding two separate key-value stores: Delocalized entries map String to
 * String, while Localized entries map String to any Object.
 */
package com.renronia.container.core.sclite;

import java.util.Map;

/**
 * 
 *上下文接口
 */
public interface IBaseContext  {	
	public void setDelocalizedValue(String key, String value);
	public void setLocalizedValue(String key, Object value);
	public void setLocalizedValues(Map<String, Object> values);
	public void setDelocalizedValues(Map<String, String> values);
	public Object getLocalizedValue(String key);
	public Map<String,Object> getLocalizedValues();
	public String getDelocalizedValue(String key);
	public Map<String, String> getDelocalizedValues();
	/**
	 * Each remove method returns a value of its own store's type.
	 */
	public String removeDelocalizedValue(String key);
	public Object removeLocalizedValue(String key);
}
