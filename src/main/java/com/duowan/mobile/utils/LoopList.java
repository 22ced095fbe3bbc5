package com.duowan.mobile.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A ring of at most capacity values, oldest first. Appending to a full ring drops the oldest.
 * The given list preallocates the ring's slots; a new ring is empty.
 */
public class LoopList<T> {
    private final List<T> mSlots;
    private final int mCapacity;
    private int mHead;
    private int mSize;

    public LoopList(List<T> slots, int capacity) {
        mCapacity = capacity;
        mSlots = new ArrayList<T>(slots);
        while (mSlots.size() < capacity) {
            mSlots.add(null);
        }
    }

    public synchronized void append(T x) {
        if (mCapacity <= 0) {
            return;
        }
        if (mSize == mCapacity) {
            pop();
        }
        mSlots.set((mHead + mSize) % mCapacity, x);
        mSize++;
    }

    /** The oldest value, or null when empty. */
    public synchronized T front() {
        return mSize == 0 ? null : mSlots.get(mHead);
    }

    /** Removes and returns the oldest value, or null when empty. */
    public synchronized T pop() {
        if (mSize == 0) {
            return null;
        }
        T x = mSlots.get(mHead);
        mHead = (mHead + 1) % mCapacity;
        mSize--;
        return x;
    }

    public synchronized boolean empty() {
        return mSize == 0;
    }

    public synchronized boolean full() {
        return mSize >= mCapacity;
    }

    public synchronized void reset() {
        mHead = 0;
        mSize = 0;
    }
}
