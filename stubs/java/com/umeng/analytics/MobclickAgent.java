/*
 * Plain stand-in for the Umeng analytics SDK, a reporting service that can't be had here. Each
 * event is written to the Android log and goes nowhere else.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    private static boolean debug;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void onEvent(Context context, String eventId) {
        log("event " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        log("event " + eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        log("event " + eventId + " " + map);
    }

    public static void onEventDuration(Context context, String eventId, long duration) {
        log("duration " + eventId + " " + duration);
    }

    public static void onEventDuration(Context context, String eventId, String label, long duration) {
        log("duration " + eventId + " " + label + " " + duration);
    }

    public static void onResume(Context context) {
        log("resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        log("pause " + context.getClass().getSimpleName());
    }

    public static void onPageStart(String page) {
        log("page start " + page);
    }

    public static void onPageEnd(String page) {
        log("page end " + page);
    }

    /**
     * Events reach the Android log only after setDebugMode(true); unlike the Umeng SDK, nothing is
     * stored or sent to its servers.
     */
    private static void log(String text) {
        if (debug) Log.d("MobclickAgent", text);
    }
}
