/*
 * Stores and reads typed values in one app-private SharedPreferences file named at construction,
 * using each entry object's toString() as the key, so enum constants or other objects can name
 * entries.
 */
package com.duowan.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Simple wrapper for shared preference.
 */
public class PrefUtil {

    private final SharedPreferences mPreferences;

    public PrefUtil(Context c, String name) {
        mPreferences = c.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Each setter commits synchronously and returns commit's result, true only once the change is
     * written to storage.
     */
    public boolean setString(final Object entry, String value) {
        return mPreferences.edit().putString(entry.toString(), value).commit();
    }

    public boolean setInt(final Object entry, final int value) {
        return mPreferences.edit().putInt(entry.toString(), value).commit();
    }

    public boolean setLong(final Object entry, final long value) {
        return mPreferences.edit().putLong(entry.toString(), value).commit();
    }

    public boolean setBoolean(final Object entry, final boolean value) {
        return mPreferences.edit().putBoolean(entry.toString(), value).commit();
    }

    /**
     * Getters return the default when the key is absent; reading a key stored under another type
     * throws ClassCastException.
     */
    public String getString(final Object entry, final String defaultValue) {
        return mPreferences.getString(entry.toString(), defaultValue);
    }

    public int getInt(final Object entry, final int defaultValue) {
        return mPreferences.getInt(entry.toString(), defaultValue);
    }

    public long getLong(final Object entry, final long defaultValue) {
        return mPreferences.getLong(entry.toString(), defaultValue);
    }

    public boolean getBoolean(final Object entry, final boolean defaultValue) {
        return mPreferences.getBoolean(entry.toString(), defaultValue);
    }

    /**
     * Removing an absent key still commits and returns commit's result.
     */
    public boolean remove(final Object entry) {
        return mPreferences.edit().remove(entry.toString()).commit();
    }
}
