/*
 * Reads the screen size class from the configuration to tell phone-sized screens from larger ones.
 */
package com.duowan.ark.util;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceUtil {

    /**
     * True on a phone-sized screen (smaller than large).
     */
    public static boolean isMobile(Context context) {
        // The mask keeps only the size bits. Small, normal and undefined (0) all sort below large,
        // so an undefined size counts as mobile.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
