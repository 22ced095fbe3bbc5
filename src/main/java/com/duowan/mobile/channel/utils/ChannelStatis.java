package com.duowan.mobile.channel.utils;

import android.os.SystemClock;

import com.duowan.mobile.utils.YLog;
import com.yy.hiidostatis.api.HiidoSDK;

/**
 * Times joining a channel, from the join request to the server's answer, and reports each join
 * to the statistics SDK.
 */
public final class ChannelStatis {
    public static final String ID = "sjyysdkjoin";
    private static long sBegin;
    private static long sDuration;
    private static String sTarget = "";

    private ChannelStatis() {
    }

    public static synchronized void beginJoin(int sid) {
        beginJoin(sid, sid);
    }

    public static synchronized void beginJoin(int sid, int subSid) {
        sBegin = SystemClock.elapsedRealtime();
        sDuration = 0;
        sTarget = sid + "/" + subSid;
    }

    /** Notes the time taken so far; endJoin reports it. */
    public static synchronized void setDurationToJoin() {
        sDuration = SystemClock.elapsedRealtime() - sBegin;
    }

    public static synchronized void endJoin(boolean succeeded, int sid, int asid) {
        long duration = sDuration > 0 ? sDuration : SystemClock.elapsedRealtime() - sBegin;
        String info = sTarget + " -> " + sid + "/" + asid;
        try {
            if (succeeded) {
                HiidoSDK.instance().reportSuccess(0, ID, "", duration, info);
            } else {
                HiidoSDK.instance().reportFailure(0, ID, "", "", "join fail", info);
            }
        } catch (Exception e) {
            YLog.warn("ChannelStatis", "HiidoSDK report has error, %s", e);
        }
    }
}
