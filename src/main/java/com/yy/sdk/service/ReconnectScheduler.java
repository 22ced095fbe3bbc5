package com.yy.sdk.service;

import android.content.Context;
import android.os.IBinder;

import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.proto.lbs.LoginLbsAuthType;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

/**
 * While enabled, reconnects linkd after it is lost: tries at growing intervals (5 s, 10 s, 30 s,
 * then every 60 s) while a network is there, and again at once when the network comes back.
 */
public class ReconnectScheduler {
    private static final String TAG = "lorlator-svc";
    private static final int[] DELAYS = {5000, 10000, 30000, 60000};

    private final Context mContext;
    private final LinkdManager mLinkd;
    private LoginLbsAuthType mAuthType;
    private boolean mEnabled;
    private int mAttempt;

    public ReconnectScheduler(Context context, LinkdManager linkd) {
        mContext = context;
        mLinkd = linkd;
    }

    public void setLoginLbsAuthType(LoginLbsAuthType type) {
        mAuthType = type;
    }

    public synchronized void enable(boolean enable) {
        Log.d(TAG, "[reconnect]enable=" + enable);
        Daemon.handler().removeCallbacks(mReconnect);
        mEnabled = enable;
        mAttempt = 0;
        if (enable) {
            scheduleNext();
        }
    }

    public synchronized void reconnectNow() {
        if (mEnabled) {
            Daemon.handler().removeCallbacks(mReconnect);
            mAttempt = 0;
            Daemon.handler().post(mReconnect);
        }
    }

    private synchronized void scheduleNext() {
        if (mEnabled) {
            int delay = DELAYS[Math.min(mAttempt, DELAYS.length - 1)];
            mAttempt++;
            Daemon.handler().postDelayed(mReconnect, delay);
        }
    }

    private final Runnable mReconnect = new Runnable() {
        @Override
        public void run() {
            if (!mEnabled || mLinkd.isConnected() || mLinkd.isConnecting()) {
                return;
            }
            if (!Utils.isNetworkAvailable(mContext)) {
                scheduleNext();
                return;
            }
            Log.i(TAG, "[reconnect]connecting linkd, attempt " + mAttempt);
            IResultListener l = new IResultListener() {
                @Override
                public void onOpSuccess() {
                    Log.i(TAG, "[reconnect]linkd reconnected.");
                }

                @Override
                public void onOpFailed(int error) {
                    Log.w(TAG, "[reconnect]failed, error=" + error);
                    scheduleNext();
                }

                @Override
                public IBinder asBinder() {
                    return null;
                }
            };
            if (mAuthType != null) {
                mLinkd.connect(mAuthType, l);
            } else {
                mLinkd.connect(l);
            }
        }
    };
}
