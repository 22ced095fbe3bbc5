/*
 * An EventDelegate that holds its View weakly. invoke passes every event straight to the base
 * implementation, with no visibility or lifecycle check.
 */
package com.duowan.pad.ui.helpers;

import android.view.View;

import com.duowan.ark.app.E_Const;
import com.duowan.ark.module.EventDelegate;
import com.duowan.ark.util.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class ViewEventDelegate extends EventDelegate {
    public ViewEventDelegate(View v, Method m) {
        mTarget = new WeakReference<Object>(v);
        mEntry = m;
    }

    /**
     * The handler is looked up with the E_Const.EventArgs parameter types.
     */
    public ViewEventDelegate(View v, String methodName) {
        this(v, Utils.getMethod(v, methodName, E_Const.EventArgs));
    }

    @Override
    public boolean invoke(Integer evt, Object[] args) {
        return super.invoke(evt, args);
    }
}
