/*
 * A Binding whose target is a View. Its static register overloads build the binding from a
 * property descriptor or a setter Method and register it through the base class. It does not
 * override updateValue, so updates follow the base behaviour whatever the view's state.
 */
package com.duowan.pad.ui.helpers;

import android.view.View;

import com.duowan.ark.app.BaseApp;
import com.duowan.ark.bind.Binding;
import com.duowan.ark.bind.E_DependencyProperty_I;
import com.duowan.ark.bind.E_Property_I;
import com.duowan.ark.bind.IValueConverter;
import com.duowan.ark.util.Utils;
import com.yy.androidlib.util.logging.Logger;

import java.lang.reflect.Method;

public class ViewBinding extends Binding {

    /**
     * For a null view this asserts, logs and registers nothing.
     */
    public static void register(View v, E_Property_I dstProp, E_DependencyProperty_I srcProp, IValueConverter converter) {
        if (v == null) {
            Utils.dwAssert(false);
            Logger.error(BaseApp.gContext, "binding to null View!");
            return;
        }
        ViewBinding binding = new ViewBinding(v, dstProp, srcProp, converter);
        register(binding);
    }

    /**
     * The setter is resolved by name and parameter type before it is passed to the Method
     * overload.
     */
    public static void register(View v, String setter, Class<?> paramType, E_DependencyProperty_I srcProp, IValueConverter converter) {
        Method m = Utils.getMethod(v, setter, paramType);
        register(v, m, srcProp, converter);
    }

    /**
     * Unlike the Fragment and YActivity variants, this overload returns nothing.
     */
    public static void register(View v, Method m, E_DependencyProperty_I srcProp, IValueConverter converter) {
        if (v == null) {
            Utils.dwAssert(false);
            Logger.error(BaseApp.gContext, "binding to null View!");
            return;
        }
        ViewBinding binding = new ViewBinding(v, m, srcProp, converter);
        register(binding);
    }

    protected ViewBinding(View v, E_Property_I prop, E_DependencyProperty_I dstProp, IValueConverter converter) {
        super(v, prop, dstProp, converter);
    }

    protected ViewBinding(View v, Method m, E_DependencyProperty_I dstProp, IValueConverter converter) {
        super(v, m, dstProp, converter);
    }
}
