/*
 * Shows short messages through one shared Toast with a custom view, centered on screen with
 * optional offsets. The Toast is created on the first show and reused after that, so a new message
 * updates the same instance.
 */
package com.duowan.pad.ui.widget;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.duowan.pad.LiveShowApp;
import com.duowan.pad.R;

/**
 * 使用自定义视图的Toast
 * 
 */
public class YToast {

    /**
     * Created once, from the application context held in LiveShowApp.gContext.
     */
    private static Toast msToast;

    public static void show(final int resId) {
        show(LiveShowApp.gContext.getString(resId));
    }

    public static void show(final CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void show(final int resId, final int duration) {
        show(LiveShowApp.gContext.getString(resId), duration);
    }

    public static void show(final CharSequence text, final int duration) {
        show(text, duration, 0, 0);
    }

    public static void show(final CharSequence text, final int duration, final int xOff, final int yOff) {
        if (msToast == null) {
            createToast();
        }
        msToast.setGravity(Gravity.CENTER, xOff, yOff);
        // Toast.setText looks for a TextView with the platform message id inside the custom view,
        // so toast_view must contain one.
        msToast.setText(text);
        msToast.setDuration(duration);
        msToast.show();
    }

    private static void createToast() {
        msToast = new Toast(LiveShowApp.gContext);
        msToast.setView(createToastView());
    }

    private static View createToastView() {
        return LayoutInflater.from(LiveShowApp.gContext).inflate(R.layout.toast_view, null);
    }
}
