/*
 * Holds only a nested `Builder`, which is a plain `AlertDialog.Builder` under the framework's name
 * and adds nothing.
 */
package com.duowan.ark.ui.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The framework's alert dialog.
 */
public class ArkAlert {

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
