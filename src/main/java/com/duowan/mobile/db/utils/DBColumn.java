package com.duowan.mobile.db.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field as a column of its class's table (see ObjectTableCreater and ObjectDao).
 * A non-empty indexType gives the column an index.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBColumn {
    int[] indexType() default {};

    boolean isNotNull() default false;

    boolean isPrimary() default false;
}
