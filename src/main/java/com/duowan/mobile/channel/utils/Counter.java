package com.duowan.mobile.channel.utils;

import android.os.Handler;

/**
 * A count that moves by one every interval on the given handler while it is on: up, or down to
 * zero. reset() puts it back to its first value.
 */
public class Counter {
    private final Handler mHandler;
    private final int mInitial;
    private final long mIntervalMillis;
    private final boolean mIncrease;
    private int mCount;
    private boolean mRunning;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            synchronized (Counter.this) {
                if (!mRunning) {
                    return;
                }
                if (mIncrease) {
                    mCount++;
                } else if (mCount > 0) {
                    mCount--;
                }
                if (mIncrease || mCount > 0) {
                    mHandler.postDelayed(this, mIntervalMillis);
                } else {
                    mRunning = false;
                }
            }
        }
    };

    public Counter(Handler handler, int initial, long intervalMillis, boolean increase) {
        mHandler = handler;
        mInitial = initial;
        mIntervalMillis = intervalMillis;
        mIncrease = increase;
        mCount = initial;
    }

    public synchronized Counter setCounter(int count) {
        mCount = count;
        return this;
    }

    /** Starts the count when on and stopped, stops it when off. */
    public synchronized Counter toggle(boolean on) {
        if (on && !mRunning) {
            mRunning = true;
            mHandler.postDelayed(mTick, mIntervalMillis);
        } else if (!on) {
            stop();
        }
        return this;
    }

    public synchronized Counter stop() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
        return this;
    }

    public synchronized Counter reset() {
        mCount = mInitial;
        return this;
    }
}
