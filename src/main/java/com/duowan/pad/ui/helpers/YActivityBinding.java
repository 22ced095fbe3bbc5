/*
 * A Binding whose target is a YActivity. The static register overloads build the binding from a
 * property descriptor or a setter Method and register it through the base class. updateValue
 * forwards values only while the activity reports isActive, or once its reference is gone.
 */
package com.duowan.pad.ui.helpers;

import com.duowan.ark.app.BaseApp;
import com.duowan.ark.bind.Binding;
import com.duowan.ark.bind.E_DependencyProperty_I;
import com.duowan.ark.bind.E_Property_I;
import com.duowan.ark.bind.IValueConverter;
import com.duowan.ark.util.Utils;
import com.duowan.pad.ui.YActivity;
import com.yy.androidlib.util.logging.Logger;

import java.lang.reflect.Method;

public class YActivityBinding extends Binding {

    /**
     * For a null activity this asserts, logs and registers nothing.
     */
    public static void register(YActivity ya, E_Property_I dstProp, E_DependencyProperty_I srcProp, IValueConverter converter) {
        if (ya == null) {
            Utils.dwAssert(false);
            Logger.error(BaseApp.gContext, "binding to null YActivity!");
            return;
        }
        YActivityBinding binding = new YActivityBinding(ya, dstProp, srcProp, converter);
        register(binding);
    }

    /**
     * Resolves the setter through Utils.getMethod and passes it to the Method overload, and the
     * binding that overload returns is not passed on.
     */
    public static void register(YActivity ya, String setter, Class<?> paramType, E_DependencyProperty_I srcProp,
            IValueConverter converter) {
        Method m = Utils.getMethod(ya, setter, paramType);
        register(ya, m, srcProp, converter);
    }

    /**
     * Returns the registered binding, or null when the activity is null.
     */
    public static YActivityBinding register(YActivity ya, Method m, E_DependencyProperty_I srcProp, IValueConverter converter) {
        YActivityBinding binding = null;
        if (ya == null) {
            Utils.dwAssert(false);
            Logger.error(BaseApp.gContext, "binding to null YActivity!");
        } else {
            binding = new YActivityBinding(ya, m, srcProp, converter);
            register(binding);
        }
        return binding;
    }

    protected YActivityBinding(YActivity ya, E_Property_I prop, E_DependencyProperty_I dstProp, IValueConverter converter) {
        super(ya, prop, dstProp, converter);
    }

    protected YActivityBinding(YActivity ya, Method m, E_DependencyProperty_I dstProp, IValueConverter converter) {
        super(ya, m, dstProp, converter);
    }

    @Override
    protected void updateValue(Object newValue) {
        YActivity ya = (YActivity) mObj.get();
        // Changes that arrive while the activity is inactive are dropped rather than queued.
        if (ya == null || ya.isActive()) {
            super.updateValue(newValue);
        }
    }
}
