/*
 * Measures how long something stays active versus paused, in milliseconds, by using wall-clock
 * times taken at start, pause and stop. The expected order is reset, start, then alternating pause
 * and start, and finally stop. Totals are reported as whole seconds.
 */
package com.duowan.mobile.model.channel;

import java.util.concurrent.atomic.AtomicBoolean;

public class Analyzer {
    long mStartPause;
    long mStartActive;
    long mActiveElapse;
    long mPauseElapse;

    AtomicBoolean mPaused = new AtomicBoolean(false);

    public Analyzer reset() {
        mStartPause = 0;
        mStartActive = 0;
        mActiveElapse = 0;
        mPauseElapse = 0;
        return this;
    }

    public Analyzer start() {
        mPaused.set(false);
        long t = System.currentTimeMillis();
        // mStartPause stays 0 until the first pause after reset, so the first start adds nothing
        // to paused time.
        if (mStartPause != 0) {
            mPauseElapse += t - mStartPause;
        }
        mStartActive = t;
        return this;
    }

    public Analyzer pause() {
        mPaused.set(true);
        long t = System.currentTimeMillis();
        mActiveElapse += t - mStartActive;
        mStartPause = t;
        return this;
    }

    public Analyzer stop() {
        long t = System.currentTimeMillis();
        // stop closes whichever interval is open: the pause interval if the last call was pause,
        // otherwise the active one.
        if (mPaused.get()) {
            mPauseElapse += t - mStartPause;
        } else {
            mActiveElapse += t - mStartActive;
        }
        return this;
    }

    public int activeTime() {
        // Integer division truncates, so 2999 ms of activity reports 2 seconds.
        return (int) (mActiveElapse / 1000);
    }

    public int freeModeTime() {
        return 0;
    }

    public int micQTime() {
        return 0;
    }

    public int pausedTime() {
        return (int) (mPauseElapse / 1000);
    }

    public int chairmanModeTime() {
        return 0;
    }
}
