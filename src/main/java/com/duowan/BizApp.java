/*
 * Application subclass that adds app setup to the base app lifecycle. onCreate logs the heap
 * memory classes in debuggable builds and then loads the native library through EnvConfig. initSdk
 * configures the SDK through SdkConfig and then registers the notification callback types.
 * onRegisterModules registers the business modules after the base class's own registration.
 * Low-memory events are logged along with the global allocation counters.
 */
package com.duowan;

import android.app.ActivityManager;
import android.os.Debug;

import com.duowan.ark.app.BaseApp;
import com.duowan.ark.app.Constant;
import com.duowan.ark.util.L;
import com.duowan.ark.util.Utils;

public class BizApp extends BaseApp {

    @Override
    public void onCreate() {
        super.onCreate();
        if (Constant.debuggable) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Both memory class values are in megabytes; the large class is the limit that applies
            // when the app asks for a large heap.
            L.error("memory limit", String.format("availMem: %1$dM large %2$dM", am.getMemoryClass(), am.getLargeMemoryClass()));
        }

        EnvConfig.InitJni();
    }

    @Override
    protected void initSdk() {
        SdkConfig.init(this);
        RegisterCallback.startup();
    }

    public String getUpgradeUrl() {
        Utils.dwAssert(false);
        return "";
    }

    @Override
    public void onRegisterModules() {
        super.onRegisterModules();
        ModuleStartup.startup();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        L.warn(this, "onLowMemory");
        L.warn(this, "getGlobalAllocSize():" + Debug.getGlobalAllocSize() + " getGlobalExternalAllocSize():" + Debug.getGlobalExternalAllocSize() + " getGlobalExternalFreedSize():" + Debug.getGlobalExternalFreedSize());
    }
}
