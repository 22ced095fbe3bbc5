/*
 * Method annotation naming a YData key; YFragment registers the method through
 * YDataManager.addListener on first init.
 */
package com.duowan.pad.ui.annotation;

import com.duowan.pad.base.communication.YData;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @see {@link YData}
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD })
public @interface IAYData {
    YData value();
}
