/*
 * Fixed-capacity circular byte queue that drops its oldest bytes when a push would overflow. mHead
 * is the read position, mRealDataSize the number of buffered bytes, and writes land at (mHead +
 * mRealDataSize) modulo capacity. It has no locking of its own, so callers on several threads must
 * synchronize around it.
 */
package com.lorlator.mobile.mediasdk;

public class RingBuffer {
    byte[] mData = null;
    int mHead = 0;
    int mRealDataSize = 0;
    int mDataSize = 0;

    public RingBuffer(int initDataSize) {
        mDataSize = initDataSize;
        mData = new byte[initDataSize];
    }

    /**
     * Replaces the array too, so earlier contents are discarded.
     */
    public void clear() {
        mHead = 0;
        mRealDataSize = 0;
        mData = new byte[mDataSize];
    }

    /**
     * Copies copySize bytes from head into dst and returns the new head, wrapping at the end. With
     * capacity 10, head 8 and size 4, bytes 8-9 and then 0-1 are copied and 2 is returned;
     * copySize is expected to be at most the capacity.
     */
    private int copyDataOut(byte[] dst, int head, int copySize) {
        int newHead = head + copySize;
        if (newHead >= mDataSize) {
            int partSize = mDataSize - head;
            System.arraycopy(mData, head, dst, 0, partSize);
            System.arraycopy(mData, 0, dst, partSize, copySize - partSize);
            newHead = copySize - partSize;
        } else {
            System.arraycopy(mData, head, dst, 0, copySize);
        }
        return newHead;
    }

    /**
     * Same wrap logic as copyDataOut, writing src into the array starting at head.
     */
    private int copyDataIn(byte[] src, int head, int copySize) {
        int newHead = head + copySize;
        if (newHead >= mDataSize) {
            int partSize = mDataSize - head;
            System.arraycopy(src, 0, mData, head, partSize);
            System.arraycopy(src, partSize, mData, 0, copySize - partSize);
            newHead = copySize - partSize;
        } else {
            System.arraycopy(src, 0, mData, head, copySize);
        }
        return newHead;
    }

    /**
     * Makes room by moving the oldest bytes into tmp, which must hold at least the overflow, and
     * returns how many were dropped. With capacity 6400, 6000 buffered and len 640, 240 bytes are
     * dropped and 240 is returned. len is expected to be at most the capacity.
     */
    public int push(byte[] data, int len, byte[] tmp) {
        int skippedNum = 0;
        if (len > 0) {
            int newDataSize = mRealDataSize + len;
            if (newDataSize > mDataSize) {
                skippedNum = newDataSize - mDataSize;
                mHead = copyDataOut(tmp, mHead, skippedNum);
                mRealDataSize -= skippedNum;
            }
            int pos = (mHead + mRealDataSize) % mDataSize;
            copyDataIn(data, pos, len);
            mRealDataSize += len;
        }
        return skippedNum;
    }

    /**
     * All or nothing: if at least len bytes are buffered it copies len, advances the head and
     * returns len; otherwise it returns 0 and leaves out untouched.
     */
    public int pop(int len, byte[] out) {
        int popSize = 0;
        int tolSize = mRealDataSize;
        if (len > 0 && tolSize >= len) {
            popSize = len;
            mHead = copyDataOut(out, mHead, len);
            mRealDataSize -= len;
        }
        return popSize;
    }
}
