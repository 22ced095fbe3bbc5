package com.duowan.ark.event;

import com.duowan.ark.def.Event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as the slot of an Event; invokeInMain makes the slot run on the main thread.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IAEvent {
    Event value();

    boolean invokeInMain() default false;
}
