package com.lorlator.mobile.mediasdk.fec;

import com.lorlator.mobile.mediasdk.MediaProto.VoiceFecData;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * The voice packets and FEC packets of one sender, in the layout FecSender describes. A FEC packet
 * that misses exactly one of the packets it covers rebuilds it; a rebuilt packet may in turn
 * complete another FEC packet (a column can repair a row and the other way round).
 */
public class FecReceiverQueue {
    private int mRowCount = FecSender.ROW_COUNT;
    private int mColCount = FecSender.COL_COUNT;
    private long mLastPackageTime;
    private final TreeMap<Integer, byte[]> mPackets = new TreeMap<Integer, byte[]>();
    private final List<VoiceFecData> mFecs = new ArrayList<VoiceFecData>();

    public void reset(int rowCount, int colCount) {
        mRowCount = rowCount;
        mColCount = colCount;
        clear();
    }

    public void clear() {
        mPackets.clear();
        mFecs.clear();
    }

    public void setLastPackageTime(long time) {
        mLastPackageTime = time;
    }

    public long getLastPackageTime() {
        return mLastPackageTime;
    }

    /** Returns the packets that this one lets the queue rebuild. */
    public List<byte[]> onVoicePacket(boolean isCompactData, byte[] data, int seq) {
        mLastPackageTime = new Date().getTime() / 1000;
        if (data == null || mPackets.containsKey(seq)) {
            return new ArrayList<byte[]>();
        }
        mPackets.put(seq, data);
        trim();
        return recover();
    }

    /** Returns the packets that this FEC packet lets the queue rebuild. */
    public List<byte[]> onFecData(VoiceFecData fec) {
        mLastPackageTime = new Date().getTime() / 1000;
        if (fec.payload != null && fec.payload.length >= 2) {
            mFecs.add(fec);
        }
        return recover();
    }

    private int step(VoiceFecData fec) {
        return fec.type == FecSender.TYPE_ROW ? 1 : mColCount;
    }

    private int count(VoiceFecData fec) {
        return fec.type == FecSender.TYPE_ROW ? mColCount : mRowCount;
    }

    /** Keeps the packets and FEC packets of the last four groups behind the newest packet. */
    private void trim() {
        int oldest = mPackets.lastKey() - 4 * mRowCount * mColCount;
        while (mPackets.firstKey() < oldest) {
            mPackets.remove(mPackets.firstKey());
        }
        for (Iterator<VoiceFecData> it = mFecs.iterator(); it.hasNext(); ) {
            if (it.next().seq < oldest) {
                it.remove();
            }
        }
    }

    private List<byte[]> recover() {
        List<byte[]> recovered = new ArrayList<byte[]>();
        boolean again = true;
        while (again) {
            again = false;
            for (Iterator<VoiceFecData> it = mFecs.iterator(); it.hasNext(); ) {
                VoiceFecData fec = it.next();
                int missing = 0;
                int missingSeq = 0;
                List<byte[]> present = new ArrayList<byte[]>();
                for (int i = 0; i < count(fec); i++) {
                    int seq = fec.seq + i * step(fec);
                    byte[] p = mPackets.get(seq);
                    if (p == null) {
                        missing++;
                        missingSeq = seq;
                    } else {
                        present.add(p);
                    }
                }
                if (missing > 1) {
                    continue;
                }
                it.remove();
                if (missing == 1) {
                    byte[] x = FecSender.xor(fec.payload, present);
                    int len = ((x[0] & 0xff) << 8) | (x[1] & 0xff);
                    if (len <= x.length - 2) {
                        byte[] packet = new byte[len];
                        System.arraycopy(x, 2, packet, 0, len);
                        mPackets.put(missingSeq, packet);
                        recovered.add(packet);
                        again = true;
                        break;
                    }
                }
            }
        }
        return recovered;
    }
}
