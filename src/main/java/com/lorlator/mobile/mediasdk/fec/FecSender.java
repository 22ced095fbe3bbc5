package com.lorlator.mobile.mediasdk.fec;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The layout of the parity (FEC) packets for voice packets, as FecReceiverQueue reads them.
 * Packets are laid out by seq in groups of ROW_COUNT rows of COL_COUNT packets: a row FEC packet
 * holds the XOR of a row, and a group has one column FEC packet per column. A FEC
 * packet's seq is the first seq it covers; a row covers COL_COUNT consecutive seqs, a column
 * ROW_COUNT seqs spaced COL_COUNT apart. The payload is the XOR of the covered packets, each
 * written as a 2-byte big-endian length and its bytes, zero-padded to the longest one.
 */
public class FecSender {
    public static final int TYPE_ROW = 0;
    public static final int TYPE_COL = 1;
    public static final int ROW_COUNT = 2;
    public static final int COL_COUNT = 4;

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
