/*
 * Base class for location-service requests that run on a worker thread. run first makes sure a
 * location-server link exists, which may block while selectFastestLink races new connections. It
 * then passes subclasses a result code: 0, or CONNECT_FAIL when no link could be made. Subclasses
 * can arm a single timeout that calls onTimeout, and report to a listener through notifyResult.
 */
package com.yy.sdk.lbs;

import android.content.Context;
import android.os.RemoteException;

import com.yy.sdk.outlet.YYError;
import com.yy.sdk.service.IResultListener;
import com.yy.sdk.util.Daemon;

import java.util.TimerTask;

public abstract class LbsOperation implements Runnable {
    private Object mTimeoutSync;
    private TimerTask mTimeoutTask;

    protected Context mContext;
    protected LbsManager mLbsManager;

    public LbsOperation(Context pContext, LbsManager pLbsManager) {
        this.mTimeoutSync = new Object();
        this.mContext = pContext;
        this.mLbsManager = pLbsManager;
    }

    /**
     * RES_SUCCESS calls onOpSuccess, and any other code calls onOpFailed. A RemoteException from
     * the listener is only printed.
     */
    protected void notifyResult(IResultListener listener, int resCode) {
        try {
            if (resCode == YYError.RES_SUCCESS) {
                listener.onOpSuccess();
            } else {
                listener.onOpFailed(resCode);
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        int resCode = 0;
        // Skips connecting when a link is already selected; otherwise this call blocks up to the
        // connect timeout.
        if (!this.mLbsManager.getLbsLinkManager().checkLinkExist()) {
            if (!this.mLbsManager.getLbsLinkManager().selectFastestLink()) {
                resCode = YYError.CONNECT_FAIL;
            }
        }

        // doExecute always runs, even after a connect failure, so the subclass reports the error
        // itself.
        doExecute(resCode);
    }

    protected abstract int doExecute(int resCode);

    protected void startTimeoutCheck(long timeout) {
        synchronized (this.mTimeoutSync) {
            // Only one timeout is armed at a time; calls made while one is pending are ignored
            // until stopTimeoutCheck clears it.
            if (this.mTimeoutTask == null) {
                this.mTimeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        LbsOperation.this.onTimeout();
                    }
                };
                Daemon.timer().schedule(this.mTimeoutTask, timeout);
            }
        }
    }

    protected void stopTimeoutCheck() {
        synchronized (this.mTimeoutSync) {
            if (this.mTimeoutTask != null) {
                this.mTimeoutTask.cancel();
                this.mTimeoutTask = null;
            }
        }
    }

    protected abstract void onTimeout();
}
