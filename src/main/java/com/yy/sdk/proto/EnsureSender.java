package com.yy.sdk.proto;

import com.yy.sdk.outlet.SDKTimeouts;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

/**
 * Sends a packet through its DataSource and sends it again every RESEND_INTERVAL until a packet
 * of the awaited response uri arrives (onRes), MAX_TRIES sends are made, or reset drops all.
 * One packet waits per response uri; a newer send for the same uri replaces the older one.
 */
public class EnsureSender {
    public static final int MAX_TRIES = 3;
    public static final int RESEND_INTERVAL = SDKTimeouts.IP_READ_TIMEOUT / MAX_TRIES;

    private final DataSource mSource;
    private final Map<Integer, Pending> mPending = new HashMap<Integer, Pending>();

    private class Pending extends TimerTask {
        final int resUri;
        final ByteBuffer data;
        int tries;

        Pending(int resUri, ByteBuffer data) {
            this.resUri = resUri;
            this.data = data;
        }

        @Override
        public void run() {
            synchronized (EnsureSender.this) {
                if (mPending.get(resUri) != this) {
                    return;
                }
                if (tries >= MAX_TRIES) {
                    Log.w("yysdk-ensure", "no answer of uri " + resUri + " after " + tries + " sends");
                    mPending.remove(resUri);
                    cancel();
                    return;
                }
                tries++;
            }
            mSource.send(data.duplicate());
        }
    }

    public EnsureSender(DataSource source) {
        mSource = source;
    }

    public void send(ByteBuffer data, int resUri) {
        Pending p = new Pending(resUri, data.duplicate());
        synchronized (this) {
            Pending old = mPending.put(resUri, p);
            if (old != null) {
                old.cancel();
            }
        }
        Daemon.timer().schedule(p, 0, RESEND_INTERVAL);
    }

    /** A packet of this uri arrived: its request is answered. */
    public synchronized void onRes(int uri) {
        Pending p = mPending.remove(uri);
        if (p != null) {
            p.cancel();
        }
    }

    public synchronized void reset() {
        for (Iterator<Pending> i = mPending.values().iterator(); i.hasNext();) {
            i.next().cancel();
            i.remove();
        }
    }
}
