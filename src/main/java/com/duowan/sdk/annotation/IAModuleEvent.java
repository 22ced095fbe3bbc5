/*
 * Marks a method for SS to connect to a module event, which SS wraps with ModuleEvent.get.
 */
package com.duowan.sdk.annotation;

import com.duowan.sdk.def.E_Event_Biz;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IAModuleEvent {
    E_Event_Biz value();
}
