/*
 * Inflates a layout with no parent, so the XML `layout_` attributes of its root are not applied.
 */
package com.duowan.ark.ui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class UIUtils {

    public static View inflate(Context context, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }
}
