package com.duowan.ark.app;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Argument type lists of events, interfaces and bound properties, and module names.
 */
public class E_Const {

    /** Every module event handler takes (Integer event, Object[] args). */
    public static final Class<?>[] EventArgs = {Integer.class, Object[].class};

    public static final Class<?>[] BooleanArgs = {Boolean.class};
    public static final Class<?>[] booleanArgs = {boolean.class};
    public static final Class<?>[] IntegerArgs = {Integer.class};
    public static final Class<?>[] CharSequenceArgs = {CharSequence.class};
    public static final Class<?>[] UriArgs = {Uri.class};
    public static final Class<?>[] BitmapArgs = {Bitmap.class};

    /**
     * A module's name is the last part of its path: "yy.channel.flower" gives "flower".
     */
    public static String moduleName(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
