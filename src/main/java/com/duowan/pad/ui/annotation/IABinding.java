/*
 * Marks a field, type or method for binding to a dependency property; YFragment reads only value,
 * the source property, and passes the annotated method to FragmentBinding.register.
 */
package com.duowan.pad.ui.annotation;

import com.duowan.ark.def.E_Property;
import com.duowan.sdk.def.E_DependencyProperty_Biz;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 应用到ioc系统，参见{@link E_DependencyProperty_Biz}
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ ElementType.FIELD, ElementType.TYPE, ElementType.METHOD })
public @interface IABinding {
    E_DependencyProperty_Biz value(); // source property
    // Defaults: type is Object, method is empty, dstProp is E_Property_End and format is 0.
    Class<?> type() default Object.class;
    String method() default "";
    E_Property dstProp() default E_Property.E_Property_End;
    int format() default 0;
}
