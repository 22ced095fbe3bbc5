package com.duowan.ark.ui.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The layout an activity shows; a stack-bottom activity gets no up button.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface IAActivity {
    int value();

    boolean stackBottom() default false;
}
