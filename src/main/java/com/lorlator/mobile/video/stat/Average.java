package com.lorlator.mobile.video.stat;

/**
 * Average of the last size samples pushed. The sum and the average are kept in the two objects
 * given; a sample must not be changed after it is pushed, since it is taken out of the sum when
 * it leaves the window.
 */
public class Average<T extends Calcable<T>> {
    private final Object[] mHistory;
    private final T mSum;
    private final T mAvg;
    private int mPos = 0;
    private int mCount = 0;

    public Average(int size, T sum, T avg) {
        mHistory = new Object[size];
        mSum = sum;
        mAvg = avg;
        mSum.reset();
    }

    @SuppressWarnings("unchecked")
    public void push(T sample) {
        if (mCount == mHistory.length) {
            ((T) mHistory[mPos]).minusFrom(mSum);
        } else {
            mCount++;
        }
        sample.sumTo(mSum);
        mHistory[mPos] = sample;
        mPos = (mPos + 1) % mHistory.length;
    }

    /**
     * The average of the samples in the window, or null before the first push.
     */
    public T average() {
        if (mCount == 0) {
            return null;
        }
        mSum.divide(mCount, mAvg);
        return mAvg;
    }
}
