/*
 * Wraps the module's private SharedPreferences file. Writes go through beginEdit, putString and
 * endEdit in that order, and endEdit commits synchronously.
 */
package com.yy.yyappupdate.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 更新模块自己的本地设置（唯一id、目标版本号）
 */
public class UpdatePreferences {
    private static final String PREF_NAME = "yyappupdate";
    private final SharedPreferences mPrefs;
    /**
     * Set only between beginEdit and endEdit; putString outside that window finds a null editor.
     */
    private SharedPreferences.Editor mEditor;

    public UpdatePreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return mPrefs.getString(key, null);
    }

    public UpdatePreferences beginEdit() {
        mEditor = mPrefs.edit();
        return this;
    }

    public UpdatePreferences putString(String key, String value) {
        mEditor.putString(key, value);
        return this;
    }

    public void endEdit() {
        // commit writes on the calling thread and returns only when the write is done.
        mEditor.commit();
        mEditor = null;
    }
}
