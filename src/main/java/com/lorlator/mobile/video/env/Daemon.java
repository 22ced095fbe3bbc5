package com.lorlator.mobile.video.env;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.Timer;

/**
 * The media sdk's shared worker looper and timer, each started on first use.
 */
public class Daemon {
    private static HandlerThread sThread;
    private static Timer sTimer;

    public static synchronized Looper looper() {
        if (sThread == null) {
            sThread = new HandlerThread("media-daemon");
            sThread.start();
        }
        return sThread.getLooper();
    }

    public static synchronized Timer timer() {
        if (sTimer == null) {
            sTimer = new Timer("media-timer");
        }
        return sTimer;
    }
}
