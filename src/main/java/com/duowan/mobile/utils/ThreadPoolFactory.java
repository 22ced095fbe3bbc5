package com.duowan.mobile.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Executors of daemon threads, so that work left queued never holds the process open. */
public final class ThreadPoolFactory {
    private static ExecutorService sCached;

    private static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }
    };

    private ThreadPoolFactory() {
    }

    /** A new executor with one thread of its own, for work that must run in order. */
    public static ExecutorService getSingleThreadPool() {
        return Executors.newSingleThreadExecutor(DAEMON);
    }

    /** The shared pool that grows as needed, for short independent tasks. */
    public static synchronized ExecutorService getCachedThreadPool() {
        if (sCached == null) {
            sCached = Executors.newCachedThreadPool(DAEMON);
        }
        return sCached;
    }
}
