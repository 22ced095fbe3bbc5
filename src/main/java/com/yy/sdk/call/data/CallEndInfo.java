package com.yy.sdk.call.data;

/** The call ended, with its reason code. */
public class CallEndInfo {
    public int mReason;
    public int mFromUid;
    public int mSSrcId;
    public long mTimeStamp;
}
