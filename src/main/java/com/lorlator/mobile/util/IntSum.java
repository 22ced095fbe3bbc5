package com.lorlator.mobile.util;

/**
 * Sum of the last size values pushed; older values fall out of the window.
 */
public class IntSum {
    private final int[] mHistory;
    private int mPos = 0;
    private int mSum = 0;

    public IntSum(int size) {
        mHistory = new int[size];
    }

    public void push(int value) {
        mSum += value - mHistory[mPos];
        mHistory[mPos] = value;
        mPos = (mPos + 1) % mHistory.length;
    }

    public int getSum() {
        return mSum;
    }
}
