/*
 * Provides one shared Config, a PrefUtil built with a fixed configuration name. It is created
 * lazily on the first getInstance call from the context that ServiceConfig holds. ENTRY declares
 * the set of named constants that go with it.
 */
package com.duowan.mobile.service;

import android.content.Context;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.utils.PrefUtil;

public class Config extends PrefUtil {
    private static final String CONFIGURATION_NAME = "com.duowan.mobile.configuration";

    private Config(Context context) {
        super(context, CONFIGURATION_NAME);
    }

    private static Config sInstance = null;

    /**
     * Synchronized so that concurrent first calls build only one instance. The context is read
     * from ServiceConfig only on that first call, and every later call returns the same object.
     */
    public static synchronized Config getInstance() {
        if (sInstance == null) {
            final Context ctx = ServiceConfig.getInstance().context();
            sInstance = new Config(ctx);
        }
        return sInstance;
    }

    public enum ENTRY {
        USER_MOBILE, 
        PASSWORD_MOBILE,
        LOGIN_AS_MOBILE,
        USER_NAME,
        PASSWORD,
        ISP_TYPE,
        PASSWORD_IS_VALID,
        UID,
        E_FLAG,
        RANDOM_UUID,
        SP_TELCOM,
        SP_UNICOM,
        SP_CMCC,
        LOG_TAG,
        FOLDER_NAME,
        SERVICE_AUTO_START,
        LOGIN_STATE,
        OPEN_ID
    };
}
