package com.yy.sdk.proto;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Drops packets that arrive twice. For each uri given to addDuplicateCheck it remembers the last
 * `capacity` sequence ids; per sender it keeps the highest sequence id taken.
 */
public class DuplicateCleaner {
    private final Map<Integer, LinkedHashSet<Integer>> mSeen = new HashMap<Integer, LinkedHashSet<Integer>>();
    private final Map<Integer, Integer> mCapacity = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> mMaxSeqByUid = new HashMap<Integer, Integer>();

    public synchronized void addDuplicateCheck(int uri, int capacity) {
        mCapacity.put(uri, capacity);
        mSeen.put(uri, new LinkedHashSet<Integer>());
    }

    /** True when seqId was seen before under this uri; otherwise it is remembered. */
    public synchronized boolean isDuplicateMsg(int uri, int seqId) {
        LinkedHashSet<Integer> seen = mSeen.get(uri);
        if (seen == null) {
            return false;
        }
        if (seen.contains(seqId)) {
            return true;
        }
        seen.add(seqId);
        if (seen.size() > mCapacity.get(uri)) {
            seen.remove(seen.iterator().next());
        }
        return false;
    }

    public synchronized void resetMaxSeqByUid(int uid) {
        mMaxSeqByUid.remove(uid);
    }

    /** True, and taken as the new highest, when seqId is above the highest taken from uid. */
    public synchronized boolean addSeqByUid(int uid, int seqId) {
        Integer max = mMaxSeqByUid.get(uid);
        if (max != null && seqId <= max) {
            return false;
        }
        mMaxSeqByUid.put(uid, seqId);
        return true;
    }
}
