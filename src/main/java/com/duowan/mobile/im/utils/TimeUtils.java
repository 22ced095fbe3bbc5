/*
 * Thin helpers over the system clock give the current time in milliseconds or whole epoch seconds,
 * plus shortcuts to two TimeUnit constants.
 */
package com.duowan.mobile.im.utils;

import java.util.concurrent.TimeUnit;

public final class TimeUtils {
    public static final TimeUnit SECONDS = TimeUnit.SECONDS;
    public static final TimeUnit MINUTES = TimeUnit.MINUTES;

    private TimeUtils() {
    }

    public static long curTimeInMillis() {
        return System.currentTimeMillis();
    }

    /** Seconds since the epoch. */
    public static int curSec() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
