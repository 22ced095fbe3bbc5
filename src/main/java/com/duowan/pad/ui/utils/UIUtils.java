/*
 * Static helpers with no state. The view helpers do nothing when given a null view, and the
 * keyboard helpers also do nothing when no input method service is returned. isIntentAvailable has
 * no null check and needs a context.
 */
package com.duowan.pad.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Small view helpers the screens share: the soft keyboard, formatted texts, intent checks.
 */
public class UIUtils {

    public static void hideKeyboard(View v) {
        if (v == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View v) {
        if (v == null) {
            return;
        }
        // showSoftInput acts for v, so v is given focus first.
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Sets the text of the format string resId filled with args.
     */
    public static void setTextViewText(TextView tv, int resId, Object... args) {
        if (tv != null) {
            tv.setText(tv.getContext().getString(resId, args));
        }
    }

    public static boolean isIntentAvailable(Context context, String action) {
        Intent intent = new Intent(action);
        // True when at least one activity answers an intent with just this action and the default
        // category, as MATCH_DEFAULT_ONLY asks; example: a phone without a camera app gives an
        // empty list and so false for a capture action.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
