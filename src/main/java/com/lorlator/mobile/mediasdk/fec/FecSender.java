package com.lorlator.mobile.mediasdk.fec;

import com.lorlator.mobile.audio.IDataSource;
import com.lorlator.mobile.mediasdk.MediaProto;
import com.lorlator.mobile.mediasdk.MediaProto.VoiceFecData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Sends parity (FEC) packets for the voice packets that went out. Packets are laid out by seq in
 * groups of ROW_COUNT rows of COL_COUNT packets: when a row is complete its XOR goes out as a row
 * FEC packet, and when the group is complete one column FEC packet per column follows. A FEC
 * packet's seq is the first seq it covers; a row covers COL_COUNT consecutive seqs, a column
 * ROW_COUNT seqs spaced COL_COUNT apart. The payload is the XOR of the covered packets, each
 * written as a 2-byte big-endian length and its bytes, zero-padded to the longest one.
 */
public class FecSender {
    public static final int TYPE_ROW = 0;
    public static final int TYPE_COL = 1;
    public static final int ROW_COUNT = 2;
    public static final int COL_COUNT = 4;

    private IDataSource mDataSource;
    private int mSid;
    /** The first FEC packet after a (re)start tells the receivers to clear their queues. */
    private boolean mResetFlag = true;
    private final TreeMap<Integer, byte[]> mSent = new TreeMap<Integer, byte[]>();

    public void setDataSource(IDataSource source) {
        mDataSource = source;
    }

    public synchronized void setSid(int sid) {
        if (sid != mSid) {
            mSid = sid;
            mSent.clear();
            mResetFlag = true;
        }
    }

    public void onVoicePacketSent(boolean isCompact, byte[] packet, int uid, int seq) {
        List<VoiceFecData> fecs = addPacket(isCompact, packet, uid, seq);
        for (VoiceFecData fec : fecs) {
            byte[] data = MediaProto.toVoiceFecDataPacket(fec.isCompact, fec.type, fec.sid, fec.fromUid, fec.seq,
                    fec.colCount, fec.rowCount, fec.resetFlag, fec.payload);
            if (data != null && mDataSource != null) {
                mDataSource.sendVoiceData(ByteBuffer.wrap(data));
            }
        }
    }

    /** Records a sent packet and returns the FEC packets that it completes. */
    synchronized List<VoiceFecData> addPacket(boolean isCompact, byte[] packet, int uid, int seq) {
        List<VoiceFecData> out = new ArrayList<VoiceFecData>();
        if (packet == null) {
            return out;
        }
        int groupSize = ROW_COUNT * COL_COUNT;
        int pos = Math.floorMod(seq, groupSize);
        int base = seq - pos;
        if (!mSent.isEmpty() && (seq <= mSent.lastKey() - groupSize || seq > mSent.lastKey() + groupSize)) {
            mSent.clear(); // the sequence restarted or jumped
        }
        mSent.put(seq, packet);
        while (mSent.firstKey() < base - groupSize) {
            mSent.remove(mSent.firstKey());
        }
        if (pos % COL_COUNT == COL_COUNT - 1) {
            addFec(out, isCompact, uid, TYPE_ROW, seq - (COL_COUNT - 1), 1, COL_COUNT);
        }
        if (pos == groupSize - 1) {
            for (int c = 0; c < COL_COUNT; c++) {
                addFec(out, isCompact, uid, TYPE_COL, base + c, COL_COUNT, ROW_COUNT);
            }
        }
        return out;
    }

    private void addFec(List<VoiceFecData> out, boolean isCompact, int uid, int type, int first, int step, int count) {
        List<byte[]> covered = new ArrayList<byte[]>();
        for (int i = 0; i < count; i++) {
            byte[] p = mSent.get(first + i * step);
            if (p == null) {
                return; // a packet of this row or column was never sent
            }
            covered.add(p);
        }
        VoiceFecData fec = new VoiceFecData();
        fec.isCompact = isCompact;
        fec.type = type;
        fec.fromUid = uid;
        fec.sid = mSid;
        fec.seq = first;
        fec.rowCount = ROW_COUNT;
        fec.colCount = COL_COUNT;
        fec.resetFlag = mResetFlag;
        fec.payload = xor(new byte[0], covered);
        mResetFlag = false;
        out.add(fec);
    }

    /** XOR of a start value and the length-prefixed packets, as long as the longest of them. */
    static byte[] xor(byte[] start, List<byte[]> packets) {
        int len = start.length;
        for (byte[] p : packets) {
            len = Math.max(len, p.length + 2);
        }
        byte[] out = new byte[len];
        System.arraycopy(start, 0, out, 0, start.length);
        for (byte[] p : packets) {
            out[0] ^= (byte) (p.length >> 8);
            out[1] ^= (byte) p.length;
            for (int i = 0; i < p.length; i++) {
                out[i + 2] ^= p[i];
            }
        }
        return out;
    }

    /**
     * The voice packet in the layout that FecReceiver.parseChatQualityVoiceExFEC reads: length 2,
     * version 1, fnum 1, seq 4, stamp 4, from 4, ssrc 1, type 1, fidx 4, foff 1, voice length 2,
     * voice; then, when there is a second frame, its foff 1, voice length 2 and voice.
     */
    public static byte[] toChatQualityVoiceExFEC(byte fnum, int seq, int stamp, int from, byte ssrc, byte type,
            int fidx, byte foff1, byte[] data1, int size1, byte foff2, byte[] data2, int size2) {
        boolean second = data2 != null && size2 > 0;
        int len = 25 + size1 + (second ? 3 + size2 : 0);
        ByteBuffer out = ByteBuffer.allocate(len);
        out.putShort((short) len);
        out.put((byte) 1);
        out.put(fnum);
        out.putInt(seq);
        out.putInt(stamp);
        out.putInt(from);
        out.put(ssrc);
        out.put(type);
        out.putInt(fidx);
        out.put(foff1);
        out.putShort((short) size1);
        out.put(data1, 0, size1);
        if (second) {
            out.put(foff2);
            out.putShort((short) size2);
            out.put(data2, 0, size2);
        }
        return out.array();
    }
}
