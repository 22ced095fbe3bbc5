/*
 * Declares the channel module's calls: joining with properties and an app context, leaving,
 * sending requests, reading the current channel and sub-channel, subscribing to apps, and
 * registering watchers for its events.
 */
package com.bratevik.outlet;

import android.util.SparseArray;

import com.bratevik.base.ISessWatcher;
import com.bratevik.base.ProtoReq;

/**
 * The session (channel) module.
 */
public interface ISession {
    void watch(ISessWatcher w);

    void revoke(ISessWatcher w);

    void join(int sid, int subSid, SparseArray<byte[]> props, byte[] appctx);

    void leave();

    int sendRequest(ProtoReq req);

    Boolean hasActiveSess();

    int getSid();

    int getSubSid();

    void subscribeApp(int[] appIds);

    void cancelSubApps(int[] appIds, Boolean bAll);
}
