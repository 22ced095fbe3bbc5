package com.yy.sdk.call.data;

/** The peer rejected the call, with its reason code. */
public class CallRejectInfo {
    public int mReason;
    public int mFromUid;
    public int mSSrcId;
    public long mTimeStamp;
}
