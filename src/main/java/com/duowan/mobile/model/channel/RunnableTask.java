/*
 * Base class for runnables that carry a stop flag and a retry counter as atomics, so other threads
 * can read and set them. reset clears both so that the task can run again.
 */
package com.duowan.mobile.model.channel;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

abstract class RunnableTask implements Runnable {
    AtomicBoolean mStop = new AtomicBoolean(false);
    AtomicInteger mRetry = new AtomicInteger(0);

    public void stop() {
        mStop.set(true);
    }

    public void stopIf(boolean f) {
        // Lets a caller stop the task conditionally without writing its own if statement.
        if (f)
            stop();
    }

    public RunnableTask reset() {
        mStop.set(false);
        mRetry.set(0);
        return this;
    }

    public boolean isStop() {
        return mStop.get();
    }

    public abstract void run();
}
