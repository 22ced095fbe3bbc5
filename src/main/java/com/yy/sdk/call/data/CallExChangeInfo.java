package com.yy.sdk.call.data;

import java.util.Map;

/** Key-value info sent by the peer during a call (key 0 the action, key 1 its value). */
public class CallExChangeInfo {
    public int mFromUid;
    public int mSSrcId;
    public Map<Integer, String> mInfo;
}
