/*
 * Stand-in for the dimension helpers of the outside "androidlib" utility library, which no
 * registry serves.
 */
package com.yy.androidlib.util.sdk;

import android.content.Context;

public class DimensionUtil {

    public static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
