/*
 * Method annotation naming a YSignal key; YFragment registers the method through
 * YSignalManager.addListener on first init.
 */
package com.duowan.pad.ui.annotation;

import com.duowan.pad.base.communication.YSignal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @see {@link YSignal}
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD })
public @interface IAYSignal {
    YSignal value();
}
