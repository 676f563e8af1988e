package com.renronia.container.sclite;

import com.renronia.container.core.sclite.trans.PropertyType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConstantsDesc {
	/*
	 * the description of the field
	 */
	String description();

	/*
	 * if the property need be delocalized, that means when this delegate be applied to remote system, this property should be preserved. 
	 */
	boolean isDelocalized();
	
	/*
	 * What type does this property relate to
	 */
	PropertyType type();
}
