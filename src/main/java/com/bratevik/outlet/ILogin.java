package com.bratevik.outlet;

import com.bratevik.base.IWatcher;
import com.bratevik.base.ProtoReq;

/**
 * The login module: sends its requests and hands its events to the watchers.
 */
public interface ILogin {
    int sendRequest(ProtoReq req);

    void watch(IWatcher w);

    void revoke(IWatcher w);

    byte[] getToken();

    void synServerTime(int srvUTCS);

    byte[] getPasswdSha1(String input);
}
