package com.yy.sdk.call.data;

/** The peer accepted the call: its picture size, network and the call type it chose. */
public class CallAcceptInfo {
    public int mFromUid;
    public int mSSrcId;
    public int mRemoteW;
    public int mRemoteH;
    public int mNetworkType;
    public int mCallAcceptType;
    public long mTimeStamp;
}
