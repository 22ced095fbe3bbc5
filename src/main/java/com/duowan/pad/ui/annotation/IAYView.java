/*
 * Field annotation for YView fields, carrying a selected property and a text property, both
 * defaulting to E_Property_End, and an int id defaulting to 0.
 */
package com.duowan.pad.ui.annotation;

import com.duowan.sdk.def.E_DependencyProperty_Biz;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用在{@link YView}作用请参看{@link Helper}
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ ElementType.FIELD })
public @interface IAYView {
    E_DependencyProperty_Biz selected() default E_DependencyProperty_Biz.E_Property_End;
    E_DependencyProperty_Biz text() default E_DependencyProperty_Biz.E_Property_End;
    int id() default 0;
}
