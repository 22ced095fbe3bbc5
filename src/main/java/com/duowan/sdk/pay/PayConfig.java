/*
 * Holds three pay settings, an app id, a product-list app id and a product-list version, each
 * starting from a built-in default and readable or replaceable at any time. Each sits in its own
 * AtomicReference, so a value set on one thread is seen by a later get on another.
 */
package com.duowan.sdk.pay;

import java.util.concurrent.atomic.AtomicReference;

public class PayConfig {
    private static final String DEFAULT_APP_ID = "104";
    private static final String DEFAULT_PRODUCT_APPID = "com.yy.iap.universal.wap-zhifubao";
    private static final String DEFAULT_PRODUCT_VERSION = "1.0.0";

    private AtomicReference<String> mAppId = new AtomicReference<>(DEFAULT_APP_ID);
    private AtomicReference<String> mProductListAppId = new AtomicReference<>(DEFAULT_PRODUCT_APPID);
    private AtomicReference<String> mProductListVersion = new AtomicReference<>(DEFAULT_PRODUCT_VERSION);

    /**
     * Stores the value as given with no check, so a null replaces the default and is returned by
     * later gets.
     */
    public void setAppId(String appId) {
        mAppId.set(appId);
    }

    public String getAppId() {
        return mAppId.get();
    }

    public void setProductListAppId(String appId) {
        mProductListAppId.set(appId);
    }

    public String getProductListAppId() {
        return mProductListAppId.get();
    }

    public void setProductListVersion(String version) {
        mProductListVersion.set(version);
    }

    public String getProductListVersion() {
        return mProductListVersion.get();
    }
}
