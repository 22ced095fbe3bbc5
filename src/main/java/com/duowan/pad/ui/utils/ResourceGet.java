package com.duowan.pad.ui.utils;

import android.content.Context;

/**
 * Looks resources up by their names.
 */
public class ResourceGet {

    public static int xmlIdByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "xml", context.getPackageName());
    }
}
