/*
 * Marks a method for SS to connect to an Event_Biz signal at runtime; invokeInMain is passed to
 * the created Slot.
 */
package com.duowan.sdk.annotation;

import com.duowan.sdk.def.Event_Biz;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IAEvent_Biz {
    Event_Biz value();
    boolean invokeInMain() default false;
}
