package com.bratevik.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared worker threads for the protocol layer's blocking jobs, such as HTTP requests.
 */
public class ProtoThreadPool {
    private static ProtoThreadPool sInstance;

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static synchronized ProtoThreadPool getInstance() {
        if (sInstance == null) {
            sInstance = new ProtoThreadPool();
        }
        return sInstance;
    }

    public void addTask(Runnable task) {
        mExecutor.execute(task);
    }
}
