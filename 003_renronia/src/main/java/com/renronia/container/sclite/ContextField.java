/*
 * Runtime-retained annotation carrying a required flag, a PropertyType scope and a description.
 */
package com.renronia.container.sclite;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import com.renronia.container.core.sclite.trans.PropertyType;

@Retention(RetentionPolicy.RUNTIME)
public @interface ContextField {
    boolean required();

    PropertyType scope();

    String description();
}
