package com.yy.sdk.sleep;

import android.content.Context;
import android.os.PowerManager;

/**
 * The device's power state as the SDK sees it: screen on or off, and asleep once the sleep
 * detector finds the clock stopped while the screen was off. Events: 100 screen on, 101 screen
 * off, 104 sleep detected. The listener hears onEnterSleep when the device falls asleep and
 * onWakeup when the screen comes back on after that.
 */
public class ScreenMonitor {
    public static final int EVENT_SCREEN_ON = 100;
    public static final int EVENT_SCREEN_OFF = 101;
    public static final int EVENT_SLEEP = 104;

    public interface IPowerStateListener {
        void onWakeup();

        void onEnterSleep();
    }

    private boolean mScreenOn;
    private boolean mAsleep;
    private IPowerStateListener mListener;

    public ScreenMonitor(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        mScreenOn = pm == null || pm.isInteractive();
    }

    public void setStateListener(IPowerStateListener l) {
        mListener = l;
    }

    public synchronized boolean isScreenOn() {
        return mScreenOn;
    }

    public synchronized boolean isAsleep() {
        return mAsleep;
    }

    public void onEvent(int event) {
        boolean wakeup = false;
        boolean sleep = false;
        synchronized (this) {
            if (event == EVENT_SCREEN_ON) {
                mScreenOn = true;
                wakeup = mAsleep;
                mAsleep = false;
            } else if (event == EVENT_SCREEN_OFF) {
                mScreenOn = false;
            } else if (event == EVENT_SLEEP && !mScreenOn && !mAsleep) {
                mAsleep = true;
                sleep = true;
            }
        }
        IPowerStateListener l = mListener;
        if (l != null && wakeup) {
            l.onWakeup();
        } else if (l != null && sleep) {
            l.onEnterSleep();
        }
    }
}
