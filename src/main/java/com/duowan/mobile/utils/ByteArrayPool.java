package com.duowan.mobile.utils;

import java.util.ArrayDeque;

/** A fixed number of byte arrays of one size, borrowed and given back to spare allocations. */
public class ByteArrayPool {
    private final int mBufSize;
    private final ArrayDeque<byte[]> mFree;

    public ByteArrayPool(int count, int bufSize) {
        mBufSize = bufSize;
        mFree = new ArrayDeque<byte[]>(count);
        for (int i = 0; i < count; i++) {
            mFree.push(new byte[bufSize]);
        }
    }

    public int getBufSize() {
        return mBufSize;
    }

    /** A free array, or null when all are borrowed. */
    public synchronized byte[] BorrowByteArray() {
        return mFree.poll();
    }

    /** Takes back an array of this pool's size; others are ignored. */
    public synchronized void ReturnByteArray(byte[] buf) {
        if (buf != null && buf.length == mBufSize && !mFree.contains(buf)) {
            mFree.push(buf);
        }
    }
}
