/*
 * Builds and parses the variable-length little-endian header that precedes an audio Reed-Solomon
 * data block. Setters and setBitMap fill the header fields first, then writeToBytes packs them
 * into the direct buffer and writes the total length into the first two bytes. readFromBytes does
 * the reverse but needs the pack count from the caller, because the header does not store it. The
 * sub-bitmap is kept compacted, one short per set bit of bitMap, and bitMapPostProcess scatters it
 * back into a 32-slot array.
 */
package com.lorlator.mobile.audio.audiors;

import com.lorlator.mobile.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AudioRSOverhead {
    public static final byte KTackExBitMask = (byte) -128;
    public static final int MAX_PACK_NUM = 6;
    public static final int MAX_PAD_SIZE = 255;
    /**
     * The largest header is 2 + 1 + 6 + 4 + 32*2 = 77 bytes, which fits in this buffer.
     */
    public static final int MAX_RS_OVERHEAD_SIZE = 90;
    public short codecType;
    public int decodeLength;
    private byte flag;
    public int headSize;
    public int mUid;
    ByteBuffer mRSOverhead = ByteBuffer.allocateDirect(MAX_RS_OVERHEAD_SIZE);
    public int packNum;
    public byte[] padLength = new byte[MAX_PACK_NUM];
    private int bitMap = 0;
    private int subBitMapNum = 0;
    /**
     * Compacted entries, one for each set bit of bitMap in bit order; only the first subBitMapNum
     * entries are meaningful.
     */
    private short[] subBitMap = new short[32];
    public byte rsIndex;
    public byte rsJavaType;
    public short rsSeq;
    public int startSeq;

    public AudioRSOverhead() {
        this.mRSOverhead.order(ByteOrder.LITTLE_ENDIAN);
    }

    public void setCodecType(short codec) {
        this.codecType = codec;
    }

    public void setRsIndex(byte rsIndex) {
        this.rsIndex = rsIndex;
    }

    public void setRsSeq(short rsSeq) {
        this.rsSeq = rsSeq;
    }

    public void setRsJavaType(int rsJavaType) {
        this.rsJavaType = (byte) rsJavaType;
    }

    public void setUid(int uid) {
        this.mUid = uid;
    }

    public int getRSFidx() {
        // Packs rsSeq into bits 0-15, rsJavaType into bits 16-23 and rsIndex into bits 24-31.
        return ((((this.rsSeq & 65535) | 0) | (this.rsJavaType << 16)) | (this.rsIndex << 24));
    }

    public void setStartSeq(int seq) {
        this.startSeq = seq;
    }

    public void setPadLength(int[] pad, int packNum) {
        // packNum must not exceed MAX_PACK_NUM, because padLength has only that many slots.
        this.packNum = packNum;
        for (int i = 0; i < packNum; i++) {
            // Oversized pads are logged and skipped, so that slot keeps its earlier value. A value
            // such as 200 becomes a negative byte but keeps its bit pattern.
            if (pad[i] <= MAX_PAD_SIZE) {
                this.padLength[i] = (byte) pad[i];
            } else {
                Log.e("yy-audiorsgen", "pad too big");
            }
        }
    }

    public void setTakeExBit() {
        this.flag = (byte) (this.flag | KTackExBitMask);
    }

    public void clearBitMap() {
        // Clears the high flag bit, so writeToBytes stops emitting the bitmap section.
        this.flag = (byte) (this.flag & 127);
        this.subBitMapNum = 0;
        Arrays.fill(this.subBitMap, (short) 0);
    }

    public boolean isTakeExBit() {
        if ((this.flag & KTackExBitMask) != 0) {
            return true;
        }
        return false;
    }

    public void setBitMap(int bitMap, short[] packBitmap) {
        // Only the set bits are copied. For example, bitMap 0b101 stores packBitmap[0] and
        // packBitmap[2] in subBitMap[0] and subBitMap[1]. The flag bit must also be set with
        // setTakeExBit for them to be written.
        this.bitMap = 0;
        this.subBitMapNum = 0;
        if (bitMap != 0) {
            this.bitMap = bitMap;
            for (int bitMapIndex = 0; bitMapIndex < 32; bitMapIndex++) {
                if ((this.bitMap & (1 << bitMapIndex)) != 0) {
                    this.subBitMap[this.subBitMapNum++] = packBitmap[bitMapIndex];
                }
            }
        }
    }

    public boolean writeToBytes(byte[] rsOverheadBytes, int dataLength) {
        ((Buffer) this.mRSOverhead).clear();
        // Placeholder for the length field, which is filled in after the header size is known.
        this.mRSOverhead.putShort((short) 0);
        this.mRSOverhead.put(this.flag);
        for (int i = 0; i < this.packNum; i++) {
            this.mRSOverhead.put(this.padLength[i]);
        }
        if ((this.flag & KTackExBitMask) != 0) {
            this.mRSOverhead.putInt(this.bitMap);
            for (int i = 0; i < this.subBitMapNum; i++) {
                this.mRSOverhead.putShort(this.subBitMap[i]);
            }
        }
        ((Buffer) this.mRSOverhead).flip();
        this.headSize = this.mRSOverhead.limit();
        // The length excludes the 2-byte field itself. For example, 2 pads and no bitmap give
        // headSize 5; with dataLength 100 the length is 103.
        int length = (this.headSize + dataLength) - 2;
        if (length > 1023) {
            Log.e("yy-audiorsgen", "AudioRSOverhead,headSize=" + this.headSize + ",length=" + length);
            return false;
        }
        // The length occupies the low 10 bits, which is why values over 1023 are rejected; the top
        // six bits are always set.
        this.mRSOverhead.putShort(0, (short) (length | 64512));
        this.mRSOverhead.get(rsOverheadBytes, 0, this.headSize);
        return true;
    }

    int bitMapPostProcess(short[] packBitmap) {
        int subBitMapIndex = 0;
        if (this.bitMap != 0) {
            for (int bitMapIndex = 0; bitMapIndex < 32; bitMapIndex++) {
                if ((this.bitMap & (1 << bitMapIndex)) != 0) {
                    // Inverse of setBitMap: writes each compacted entry back to the slot of its
                    // set bit and leaves the other slots untouched.
                    packBitmap[bitMapIndex] = this.subBitMap[subBitMapIndex++];
                }
            }
        }
        return this.bitMap;
    }

    private int calcSubBitMapNum(int bitMap) {
        int subBitMapNum = 0;
        for (int i = 0; i < 32; i++) {
            if (((1 << i) & bitMap) != 0) {
                subBitMapNum++;
            }
        }
        return subBitMapNum;
    }

    /**
     * packNum must match the value used when writing, since the pad bytes are read by count.
     */
    public void readFromBytes(byte[] rsOverheadBytes, int packNum) {
        ByteBuffer rsB = ByteBuffer.wrap(rsOverheadBytes);
        rsB.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) rsB).rewind();
        this.packNum = packNum;
        rsB.getShort();
        this.flag = rsB.get();
        for (int i = 0; i < this.packNum; i++) {
            this.padLength[i] = rsB.get();
        }
        if ((this.flag & KTackExBitMask) != 0) {
            this.bitMap = rsB.getInt();
            int subBitMapNum = calcSubBitMapNum(this.bitMap);
            for (int i = 0; i < subBitMapNum; i++) {
                this.subBitMap[i] = rsB.getShort();
            }
        }
        this.headSize = rsB.position();
        ((Buffer) rsB).rewind();
        // Everything after the header in the given array counts as payload.
        this.decodeLength = rsB.limit() - this.headSize;
    }
}
