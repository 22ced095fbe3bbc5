package com.lorlator.mobile.video.stat;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Average over the last size serials, each holding the smallest value given for it. -1 while
 * empty.
 */
public class UpdateableMinIntAverage {
    private final int mSize;
    private final LinkedHashMap<Integer, Integer> mValues = new LinkedHashMap<Integer, Integer>();

    public UpdateableMinIntAverage(int size) {
        mSize = size;
    }

    public synchronized void insertOrUpdate(int serial, int value) {
        Integer old = mValues.get(serial);
        if (old != null) {
            if (value < old) {
                mValues.put(serial, value);
            }
            return;
        }
        mValues.put(serial, value);
        if (mValues.size() > mSize) {
            Iterator<Map.Entry<Integer, Integer>> it = mValues.entrySet().iterator();
            it.next();
            it.remove();
        }
    }

    public synchronized int avg() {
        if (mValues.isEmpty()) {
            return -1;
        }
        long sum = 0;
        for (int v : mValues.values()) {
            sum += v;
        }
        return (int) (sum / mValues.size());
    }
}
