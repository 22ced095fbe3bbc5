/*
 * Static helpers that read and write single values in the calling Activity's private preferences
 * through Activity.getPreferences. Each Activity class therefore has its own store, and values
 * written from one Activity are not seen from another. When a key is missing, the getters fall
 * back to null, -1 or false. Every put commits synchronously before it returns.
 */
package com.duowan.pad.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class YPreferences {
    /**
     * Key name only; nothing in this class reads or writes it.
     */
    public static final String QRCODE_PROMPT = "qrcodePrompt";

    public static String getString(Activity act, String key) {
        return getString(act, key, null);
    }
    public static String getString(Activity act, String key, String defValue) {
        SharedPreferences preferences = act.getPreferences(Context.MODE_PRIVATE);
        String val = preferences.getString(key, defValue);
        return val;
    }

    public static int getInt(Activity act, String key) {
        // -1 is also returned for a missing key, so a stored -1 cannot be told apart from an
        // absent one.
        return getInt(act, key, -1);
    }
    public static int getInt(Activity act, String key, int defValue) {
        SharedPreferences preferences = act.getPreferences(Context.MODE_PRIVATE);
        int val = preferences.getInt(key, defValue);
        return val;
    }

    public static boolean getBoolean(Activity act, String key) {
        return getBoolean(act, key, false);
    }

    public static boolean getBoolean(Activity act, String key, boolean defValue) {
        SharedPreferences preferences = act.getPreferences(Context.MODE_PRIVATE);
        boolean val = preferences.getBoolean(key, defValue);
        return val;
    }
    
    public static long getLong(Activity act, String key) {
        return getLong(act, key, -1);
    }

    public static long getLong(Activity act, String key, long defValue) {
        SharedPreferences preferences = act.getPreferences(Context.MODE_PRIVATE);
        long val = preferences.getLong(key, defValue);
        return val;
    }
    
    public static void putValue(Activity act, String key, boolean val) {
        SharedPreferences preferences = act.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, val);
        // commit() writes synchronously on the calling thread and returns whether it succeeded;
        // that result is ignored here.
        editor.commit();
    }

    public static void putValue(Activity act, String key, int val) {
        SharedPreferences preferences = act.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, val);
        editor.commit();
    }

    public static void putValue(Activity act, String key, String val) {
        SharedPreferences preferences = act.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, val);
        editor.commit();
    }
    
    public static void putValue(Activity act, String key, Long val) {
        SharedPreferences preferences = act.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // val is unboxed here, so a null Long throws NullPointerException.
        editor.putLong(key, val);
        editor.commit();
    }

    /**
     * An instance method, unlike the rest. The returned editor changes nothing until the caller
     * calls commit or apply.
     */
    public SharedPreferences.Editor geEditor(Activity act) {
        SharedPreferences preferences = act.getPreferences(Context.MODE_PRIVATE);
        return preferences.edit();
    }

}
