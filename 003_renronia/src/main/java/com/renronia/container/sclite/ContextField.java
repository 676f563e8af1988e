package com.renronia.container.sclite;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import com.renronia.container.core.sclite.trans.VarType;

@Retention(RetentionPolicy.RUNTIME)
public @interface ContextField {
    boolean required();

    VarType scope();

    String description();
}
