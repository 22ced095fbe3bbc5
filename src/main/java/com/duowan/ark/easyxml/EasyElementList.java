package com.duowan.ark.easyxml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills a List field with items of the given type. The items are the children of the child
 * element named name, or, when inline, the element's own children named name (by default the
 * type's EasyRoot name).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EasyElementList {
    Class<?> type();

    String name() default "";

    boolean inline() default false;
}
