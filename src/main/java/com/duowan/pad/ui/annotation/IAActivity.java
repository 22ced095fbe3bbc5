/*
 * Type annotation holding an int, inherited by subclasses, that according to its own comment is
 * used to create an Activity automatically.
 */
package com.duowan.pad.ui.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于自动创建Activity
 *
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE} )
public @interface IAActivity {
    int value();
}
