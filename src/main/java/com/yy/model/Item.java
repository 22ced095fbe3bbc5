package com.yy.model;

/** A channel of the channel tree: its id and its parent's id. */
public class Item {
    private final int mSid;
    private final int mPid;

    public Item(int sid, int pid) {
        mSid = sid;
        mPid = pid;
    }

    public int getSid() {
        return mSid;
    }

    public int getPid() {
        return mPid;
    }
}
