/*
 * An EventDelegate that holds its Fragment weakly and forwards events to the handler method only
 * while the fragment is visible.
 */
package com.duowan.pad.ui.helpers;

import android.app.Fragment;

import com.duowan.ark.app.E_Const;
import com.duowan.ark.module.EventDelegate;
import com.duowan.ark.util.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class FragmentEventDelegate extends EventDelegate {
    public FragmentEventDelegate(Fragment f, Method m) {
        mTarget = new WeakReference<Object>(f);
        mEntry = m;
    }

    /**
     * The handler is looked up with the E_Const.EventArgs parameter types.
     */
    public FragmentEventDelegate(Fragment f, String methodName) {
        this(f, Utils.getMethod(f, methodName, E_Const.EventArgs));
    }

    @Override
    public boolean invoke(Integer evt, Object[] args) {
        Fragment target = (Fragment) mTarget.get();
        // Reports false once the fragment has been collected. A hidden fragment still reports true
        // even though its handler is skipped.
        if (target == null) {
            return false;
        }
        if (target.isVisible()) {
            super.invoke(evt, args);
        }
        return true;
    }
}
