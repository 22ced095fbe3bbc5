/*
 * An EventDelegate that holds its YActivity weakly and forwards events to the handler only while
 * the activity is active. While the activity is inactive, a kick-out event starts
 * ImKickOutInBackground instead, and every other event is dropped.
 */
package com.duowan.pad.ui.helpers;

import android.content.Intent;

import com.duowan.ark.app.E_Const;
import com.duowan.ark.module.EventDelegate;
import com.duowan.ark.util.Utils;
import com.duowan.pad.homepage.ImKickOutInBackground;
import com.duowan.pad.ui.YActivity;
import com.duowan.sdk.def.E_Event_Biz;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class YActivityEventDelegate extends EventDelegate {
    public YActivityEventDelegate(YActivity ya, Method m) {
        mTarget = new WeakReference<Object>(ya);
        mEntry = m;
    }

    public YActivityEventDelegate(YActivity ya, String methodName) {
        this(ya, Utils.getMethod(ya, methodName, E_Const.EventArgs));
    }

    @Override
    public boolean invoke(Integer evt, Object[] args) {
        YActivity ya = (YActivity) mTarget.get();
        // Reports false once the activity has been collected, and true in every other case.
        if (ya == null) {
            return false;
        }
        if (ya.isActive()) {
            super.invoke(evt, args);
        } else if (evt == E_Event_Biz.E_KickOut.ordinal()) {
            Intent i = new Intent(ya, ImKickOutInBackground.class);
            i.putExtra("reason", (Integer) args[0]);
            ya.startActivity(i);
        }
        return true;
    }
}
