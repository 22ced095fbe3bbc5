package com.bratevik.app;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The ids of the apps running in the channel the session is in.
 */
public class AppData {
    private final AppContext mAppCtx;
    private final Set<Integer> mAppIds = new LinkedHashSet<Integer>();

    public AppData(AppContext appCtx) {
        mAppCtx = appCtx;
    }

    synchronized void clear() {
        mAppIds.clear();
    }

    synchronized void add(int[] appIds) {
        for (int id : appIds) {
            mAppIds.add(id);
        }
    }

    synchronized void remove(int[] appIds) {
        for (int id : appIds) {
            mAppIds.remove(id);
        }
    }
}
