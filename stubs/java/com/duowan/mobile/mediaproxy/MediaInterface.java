package com.duowan.mobile.mediaproxy;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the native media engine's entry point (no native media here). It hands out one
 * ChannelSession, whose native calls answer 0, and releases it on uninitialize.
 */
public class MediaInterface {
    private ChannelSession mSession;

    public void initialize(Context context, byte[] logFilePath) {
    }

    public ChannelSession getChannelSession(Handler callerThreadHandler) {
        if (mSession == null) {
            mSession = new ChannelSession(callerThreadHandler);
        }
        return mSession;
    }

    public void uninitialize() {
        if (mSession != null) {
            mSession.release();
            mSession = null;
        }
    }

    public void handleAppBackgroundEvent() {
    }

    public void handleAppForegroundEvent() {
    }
}
