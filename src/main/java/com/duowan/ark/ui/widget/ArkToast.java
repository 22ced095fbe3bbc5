/*
 * Shows a short toast through the application context, so no activity is needed.
 */
package com.duowan.ark.ui.widget;

import android.widget.Toast;

import com.duowan.ark.app.BaseApp;

public class ArkToast {

    public static void show(CharSequence text) {
        Toast.makeText(BaseApp.gContext, text, Toast.LENGTH_SHORT).show();
    }
}
