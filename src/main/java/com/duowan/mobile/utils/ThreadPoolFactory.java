package com.duowan.mobile.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPoolFactory {
    private static ExecutorService sCached;

    private ThreadPoolFactory() {
    }

    /** A new executor with one thread of its own, for work that must run in order. */
    public static ExecutorService getSingleThreadPool() {
        return Executors.newSingleThreadExecutor();
    }

    /** The shared pool that grows as needed, for short independent tasks. */
    public static synchronized ExecutorService getCachedThreadPool() {
        if (sCached == null) {
            sCached = Executors.newCachedThreadPool();
        }
        return sCached;
    }
}
