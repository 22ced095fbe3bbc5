/*
 * Method annotation naming an E_Event_Biz event; YFragment adds the method to that event on first
 * init and removes it on destroy.
 */
package com.duowan.pad.ui.annotation;

import com.duowan.sdk.def.E_Event_Biz;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 应用到交互信息系统，参见{@link E_Event_Biz}
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD })
public @interface IAEvent {
    E_Event_Biz value();
}
