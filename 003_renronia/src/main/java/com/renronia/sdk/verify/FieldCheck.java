/*
 * Declares a field-only annotation kept at runtime, so reflection can read its length limits,
 * blank and trim flags, pattern and message.
 */
package com.renronia.sdk.verify;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段级校验元数据：在字段上标注可选的长度/正则等规则，运行时通过反射读取。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldCheck {
    /**
     * Both length limits default to -1, which no real string length can equal.
     */
    int minLength() default -1;

    int maxLength() default -1;

    boolean allowBlank() default true;

    String pattern() default "";

    boolean trimmed() default true;

    String message() default "";
}
