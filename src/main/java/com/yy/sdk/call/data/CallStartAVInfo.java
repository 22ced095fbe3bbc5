package com.yy.sdk.call.data;

/** The channel is ready: start audio and video on sid, with the times of the set-up steps. */
public class CallStartAVInfo {
    public int mSid;
    public int mSSrcId;
    public long mBeginTs;
    public long mReqTs;
    public long mResTs;
    public int mPeerPlatform;
    public int mPeerUVersion;
}
