/*
 * A lazily created singleton over `PrefUtil`, bound to the `NAME` preferences file. `getInstance`
 * is synchronized, so concurrent first calls build only one instance.
 */
package com.duowan.ark.util;

import com.duowan.ark.app.BaseApp;
import com.duowan.mobile.utils.PrefUtil;

/**
 * The app's own preferences, one instance per process.
 */
public class Config extends PrefUtil {
    private static final String NAME = "com.duowan.ark.configuration";
    private static Config sInstance = null;

    /**
     * `BaseApp.gContext` must be set before the first `getInstance` call.
     */
    private Config() {
        super(BaseApp.gContext, NAME);
    }

    public static synchronized Config getInstance() {
        if (sInstance == null) {
            sInstance = new Config();
        }
        return sInstance;
    }
}
