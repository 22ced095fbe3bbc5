/*
 * Estimates receive jitter for voice frames over a sliding window. addFrame records each frame's
 * send stamp, local receive time and sequence index, computing a jitter value only for in-order
 * frames against the current list tail; calculateJitter trims old entries, adds a penalty for
 * sequence gaps and returns the scaled maximum. Both run under the instance lock, so adding and
 * calculating do not interleave.
 */
package com.lorlator.mobile.mediasdk;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedList;

public class JitterCalList {
    private class JitterData {
        int sendtime;
        int recvtime;
        /**
         * -1 marks no value: the first frame and out-of-order frames get none, and
         * mValidJitterData counts only the others.
         */
        int jitter = -1;
        int index;
        /**
         * Set once the gap penalty is added, so a later calculateJitter does not add it again.
         */
        boolean calculated = false;
    }

    static private final int MAX_GAP = 10;
    static private final int MAX_DATA_SIZE = 50;

    private LinkedList<JitterData> mJitterDataList = new LinkedList<JitterData>();
    private int mMaxCount = 0;
    private int mPacketPeriod = 0;
    private int mValidJitterData = 0;

    public JitterCalList(int maxCount, int packetPeriodMs) {
        mMaxCount = maxCount;
        mPacketPeriod = packetPeriodMs;
    }

    public void setPacketPeriod(int period) {
        mPacketPeriod = period;
    }

    public synchronized void addFrame(VoiceFrame frame, boolean inorder) {
        JitterData jitterData = new JitterData();
        jitterData.sendtime = frame.timestamp;
        jitterData.recvtime = (int)SystemClock.uptimeMillis();
        jitterData.index = AudioProfile.getIndex(frame.seq);

        // Caps the list at 50 by dropping the oldest entry, keeping the valid count in step.
        if (mJitterDataList.size() >= MAX_DATA_SIZE) {
            JitterData firstJitterData = mJitterDataList.getFirst();
            if (firstJitterData.jitter != -1) {
                --mValidJitterData;
            }
            mJitterDataList.remove();
        }

        if (!inorder) {
            Iterator<JitterData> iter = mJitterDataList.iterator();
            int index = 0;
            while (iter.hasNext()) {
                JitterData elem = iter.next();
                // Inserted before the first entry with a larger index, keeping index order; it
                // keeps jitter -1.
                if (elem.index > jitterData.index) {
                    break;
                }
                ++index;
            }
            mJitterDataList.add(index, jitterData);
            return;
        }

        if (!mJitterDataList.isEmpty()) {
            JitterData lastJitterData = mJitterDataList.getLast();
            // Difference of receive gap and send gap: last sent at 1000 and received at 5000, this
            // one sent at 1020 and received at 5035, gives |35 - 20| = 15.
            jitterData.jitter = Math.abs(jitterData.recvtime - lastJitterData.recvtime
                    - (jitterData.sendtime - lastJitterData.sendtime));
            ++mValidJitterData;
        }

        mJitterDataList.add(jitterData);
    }

    private int calculateMissPenalty(JitterData curJitter, JitterData lastJitter) {
        if (lastJitter == null) {
            return 0;
        }
        // Indices 7 then 10 mean 2 missing, 40 ms at a 20 ms period; negative or over-10 gaps give
        // no penalty.
        int missCount = curJitter.index - lastJitter.index - 1;
        if (missCount < 0 || missCount > MAX_GAP) {
            missCount = 0;
        }
        return missCount * mPacketPeriod;
    }

    public synchronized int calculateJitter() {
        int maxJitter = 0;
        JitterData lastJitterData = null;
        Iterator<JitterData> iter = mJitterDataList.iterator();
        while (iter.hasNext()) {
            JitterData elem = iter.next();
            // Drops front entries while valid ones exceed mMaxCount; lastJitterData still advances
            // over them, so the first kept entry is measured against the last dropped one.
            if (mValidJitterData > mMaxCount) {
                if (elem.jitter != -1) {
                    --mValidJitterData;
                }
                iter.remove();
            } else {
                if (elem.jitter != -1 && lastJitterData != null && !elem.calculated) {
                    int penalty = calculateMissPenalty(elem, lastJitterData);
                    elem.jitter += penalty;
                    elem.calculated = true;
                }

                if (elem.jitter > maxJitter) {
                    maxJitter = elem.jitter;
                }
            }
            lastJitterData = elem;
        }

        // Integer math scales by 1.5 rounding down: 15 gives 22; an empty list gives 0.
        return maxJitter * 3/2;
    }
}
