/*
 * Declares callbacks for call lifecycle and video events; each receives the Call concerned, so one
 * listener can serve several calls.
 */
package com.yy.sdk.outlet;

public interface CallListener {
    void onCallReject(Call call);
    void onCallEstablished(Call call);
    void onCallAlerting(Call call);
    void onCallAccept(Call call);
    void onCallRemoteEnd(Call call);
    void onCallEnd(Call call);
    void onCallReconnecting(Call call);

    void onVideoFirstFrameArrived(Call call);
    void onVideoRemoteReqOpen(Call call);
    void onVideoRemoteReqClose(Call call);
}
