/*
 * Names the layout resource that YFragment inflates in onCreateView; @Inherited lets subclasses
 * reuse a parent's layout.
 */
package com.duowan.pad.ui.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于自动创建Fragment
 *
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD, ElementType.TYPE })
public @interface IAFragment {
    int value();
}
