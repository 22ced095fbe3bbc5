/*
 * Groups several IABinding entries on one field or type, so a single element can bind to multiple
 * values.
 */
package com.duowan.pad.ui.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 一个元素需要绑定多个值
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD, ElementType.TYPE })
public @interface IABindingList {
    IABinding[] value();
}
