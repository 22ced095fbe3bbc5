package com.yy.sdk.call.data;

/** The peer's phone is ringing. */
public class CallAlertingInfo {
    public int mFromUid;
    public int mSSrcId;
    public int mVersion;
    public int mPeerPlatform;
    public int mPeerUVersion;
    public long mTimeStamp;
}
