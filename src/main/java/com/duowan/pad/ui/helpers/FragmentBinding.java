/*
 * A Binding whose target is a Fragment. The static register overloads build the binding, either
 * from a property descriptor or from a setter Method, and hand it to the base class's register.
 * updateValue drops new values while the fragment is detached, so property changes reach it only
 * while it is attached or once its reference is gone.
 */
package com.duowan.pad.ui.helpers;

import android.app.Fragment;

import com.duowan.ark.app.BaseApp;
import com.duowan.ark.bind.Binding;
import com.duowan.ark.bind.E_DependencyProperty_I;
import com.duowan.ark.bind.E_Property_I;
import com.duowan.ark.bind.IValueConverter;
import com.duowan.ark.util.Utils;
import com.yy.androidlib.util.logging.Logger;

import java.lang.reflect.Method;

public class FragmentBinding extends Binding {

    /**
     * For a null fragment this asserts, logs and registers nothing.
     */
    public static void register(Fragment f, E_Property_I dstProp, E_DependencyProperty_I srcProp, IValueConverter converter) {
        if (f == null) {
            Utils.dwAssert(false);
            Logger.error(BaseApp.gContext, "binding to null Fragment!");
            return;
        }
        FragmentBinding binding = new FragmentBinding(f, dstProp, srcProp, converter);
        register(binding);
    }

    /**
     * Finds the setter by name and parameter type through Utils.getMethod and passes it to the
     * Method overload. The binding that overload returns is not passed on.
     */
    public static void register(Fragment f, String setter, Class<?> paramType, E_DependencyProperty_I srcProp, IValueConverter converter) {
        Method m = Utils.getMethod(f, setter, paramType);
        register(f, m, srcProp, converter);
    }

    /**
     * Returns the registered binding, or null when the fragment is null.
     */
    public static FragmentBinding register(Fragment f, Method m, E_DependencyProperty_I srcProp, IValueConverter converter) {
        FragmentBinding binding = null;
        if (f == null) {
            Utils.dwAssert(false);
            Logger.error(BaseApp.gContext, "binding to null Fragment!");
        } else {
            binding = new FragmentBinding(f, m, srcProp, converter);
            register(binding);
        }
        return binding;
    }

    protected FragmentBinding(Fragment f, E_Property_I prop, E_DependencyProperty_I dstProp, IValueConverter converter) {
        super(f, prop, dstProp, converter);
    }

    protected FragmentBinding(Fragment f, Method m, E_DependencyProperty_I dstProp, IValueConverter converter) {
        super(f, m, dstProp, converter);
    }

    @Override
    protected void updateValue(Object newValue) {
        // If the reference to the target has been cleared, the value still goes to the base class.
        // Only a detached fragment is skipped.
        Fragment f = (Fragment) mObj.get();
        if (f == null || !f.isDetached()) {
            super.updateValue(newValue);
        }
    }
}
