package com.lorlator.mobile.video.stat;

/**
 * A sample that can be summed and divided, so that Average can average it.
 */
public interface Calcable<T> {
    void sumTo(T to);

    void minusFrom(T from);

    void divide(int scale, T to);

    void reset();
}
