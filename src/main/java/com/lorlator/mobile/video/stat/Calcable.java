package com.lorlator.mobile.video.stat;

/**
 * A sample that can be summed and divided, for an average over the last samples.
 */
public interface Calcable<T> {
    void sumTo(T to);

    void minusFrom(T from);

    void divide(int scale, T to);

    void reset();
}
