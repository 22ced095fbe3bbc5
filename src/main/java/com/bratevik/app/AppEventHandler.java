package com.bratevik.app;

import com.bratevik.base.Marshallable;

/**
 * Keeps AppData in step with the channel: a join starts with no apps, and app add and remove
 * events (context string, then the app ids) change the set.
 */
public class AppEventHandler {
    private final AppContext mAppCtx;

    public AppEventHandler(AppContext appCtx) {
        mAppCtx = appCtx;
    }

    void onJoinRes(byte[] data) {
        mAppCtx.appData().clear();
    }

    void onAppAdd(byte[] data) {
        mAppCtx.appData().add(appIds(data));
    }

    void onAppDel(byte[] data) {
        mAppCtx.appData().remove(appIds(data));
    }

    private static int[] appIds(byte[] data) {
        Marshallable m = new Marshallable();
        m.unmarshall(data);
        m.popString16UTF8();
        return m.popIntArray();
    }
}
