/*
 * Plain stand-in for the Hiido statistics SDK, a reporting service that can't be had here. Each
 * report is written to the Android log and goes nowhere else.
 */
package com.yy.hiidostatis.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class HiidoSDK {

    public enum PageActionReportOption { REPORT_ON_FUTURE_RESUME, DO_NOT_REPORT_ON_FUTURE_RESUME }

    public static class Options {
    }

    private static final HiidoSDK INSTANCE = new HiidoSDK();
    private Options options = new Options();
    private OnStatisListener listener;

    public static HiidoSDK instance() {
        return INSTANCE;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public void appStartLaunchWithAppKey(Context context, String appKey, String appId, String from, OnStatisListener listener) {
        this.listener = listener;
        log("launch", appKey + " from " + from);
    }

    public void onResume(long uid, Activity activity) {
        log("resume", uid + " " + activity.getClass().getSimpleName());
    }

    public void onPause(Activity activity, PageActionReportOption option) {
        log("pause", activity.getClass().getSimpleName());
    }

    public void reportLogin(long uid) {
        log("login", String.valueOf(uid));
    }

    public void reportTimesEvent(long uid, String eventId, String comment) {
        log("event", uid + " " + eventId + " " + comment);
    }

    public void reportCountEvent(long uid, String eventId, double count, String comment) {
        log("count", uid + " " + eventId + " " + count + " " + comment);
    }

    public void reportErrorEvent(long uid, String eventId, String message, String comment) {
        log("error", uid + " " + eventId + " " + message + " " + comment);
    }

    public void reportSuccess(long uid, String id, String type, long duration, String info) {
        log("success", uid + " " + id + " " + info);
    }

    public void reportFailure(long uid, String id, String type, String code, String reason, String info) {
        log("failure", uid + " " + id + " " + reason);
    }

    public void reportCustomContent(long uid, String act, String content) {
        log("custom", uid + " " + act + " " + content);
    }

    public void reportStatisticContent(String act, StatisContent content) {
        log("content", act + " " + content.getContent());
    }

    private void log(String what, String text) {
        Log.d("HiidoSDK", what + ": " + text);
    }
}
