package com.yy.sdk.call;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;

import com.lorlator.mobile.video.stat.CallStat;
import com.yy.sdk.outlet.YYGlobals;
import com.yy.sdk.stat.IStatManager;
import com.yy.sdk.util.Log;

/**
 * The app side of the call statistics: the stat of the current call, filled by CallController,
 * logged with the service's stat manager when the call starts and sent when it stops.
 */
public class StatSdkManager {
    private static final String TAG = "stat-sdk";

    /** Elapsed realtime (ms) the call's times are measured from. */
    public long mCallStartTime;
    private CallStat mCallStat;

    public StatSdkManager(Context context) {
    }

    public CallStat callStat() {
        return mCallStat;
    }

    public void initStat(boolean isIncoming) throws RemoteException {
        IStatManager mgr = YYGlobals.statManager();
        CallStat stat = new CallStat();
        stat.isCaller = !isIncoming;
        stat.timestamp = System.currentTimeMillis();
        mCallStartTime = SystemClock.elapsedRealtime();
        if (mgr != null) {
            stat.mSequence = mgr.getSeq();
            mgr.logCallStart(stat);
        }
        mCallStat = stat;
    }

    public void sendStat() {
        IStatManager mgr = YYGlobals.statManager();
        if (mgr == null || mCallStat == null) {
            return;
        }
        try {
            mgr.sendStat(mCallStat);
        } catch (RemoteException e) {
            Log.e(TAG, "send call stat failed", e);
        }
        mCallStat = null;
    }
}
