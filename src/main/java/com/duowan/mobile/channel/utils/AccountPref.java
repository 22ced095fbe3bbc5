/*
 * A process-wide singleton over per-account `SharedPreferences` files named after the signed-in
 * uid. Every call reopens the file for the current uid, so values follow whichever account
 * `LoginInfo` reports at that moment. Writes use `apply`, which commits to disk asynchronously.
 */
package com.duowan.mobile.channel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.duowan.mobile.framework.BasicConfig;
import com.duowan.mobile.model.LoginInfo;

/** Settings kept apart for each signed-in account. */
public class AccountPref {
    private static final AccountPref sInstance = new AccountPref();

    public static AccountPref instance() {
        return sInstance;
    }

    /**
     * The file is looked up on each call, so uid 42 reads "account_42", and switching accounts
     * needs no reset here.
     */
    private SharedPreferences prefs() {
        return BasicConfig.instance().context().getSharedPreferences(
                "account_" + LoginInfo.getInstance().getUid(), Context.MODE_PRIVATE);
    }

    public String get(String key) {
        // A missing key gives null here and 0 from `getInt`.
        return prefs().getString(key, null);
    }

    public void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
