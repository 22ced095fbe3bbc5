package com.yy.sdk.util;

import java.net.SocketTimeoutException;

/**
 * One waiter blocks in myWait until another thread calls notifyWithData, or the timeout passes.
 * A notify that comes first is kept, so the next myWait returns at once.
 */
public class FileJobLock {
    private boolean mNotified;
    private Object mData;

    /** @return the data given to notifyWithData */
    public synchronized Object myWait(long timeoutMs) throws SocketTimeoutException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!mNotified) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new SocketTimeoutException("no notify in " + timeoutMs + " ms");
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new SocketTimeoutException("interrupted");
            }
        }
        mNotified = false;
        Object data = mData;
        mData = null;
        return data;
    }

    public synchronized void notifyWithData(Object data) {
        mData = data;
        mNotified = true;
        notifyAll();
    }
}
