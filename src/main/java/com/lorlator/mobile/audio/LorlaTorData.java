package com.lorlator.mobile.audio;

import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Settings the media sdk keeps between runs, as bytes under a name, in the preferences it is
 * given. The media service that gave them stays out of the build, so nothing is read or kept.
 */
public class LorlaTorData {
    private static LorlaTorData sInst;

    private final SharedPreferences mPrefs;

    private LorlaTorData(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public static synchronized LorlaTorData inst() {
        if (sInst == null) {
            sInst = new LorlaTorData(null);
        }
        return sInst;
    }

    /**
     * The bytes kept under name, or null.
     */
    public byte[] get(String name) {
        String value = mPrefs == null ? null : mPrefs.getString(name, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    public void put(String name, byte[] value) {
        if (mPrefs != null) {
            mPrefs.edit().putString(name, value == null ? null : Base64.encodeToString(value, Base64.NO_WRAP)).apply();
        }
    }
}
