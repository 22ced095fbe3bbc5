package com.duowan.mobile.mediaproxy.glutils.tools;

import android.content.Context;

/**
 * Stand-in for the media library's GL version probe (no GL here): it only keeps the context.
 */
public class GLVersionUtils {
    private static Context sContext;

    public static void holdGLVersion(Context context) {
        sContext = context;
    }
}
