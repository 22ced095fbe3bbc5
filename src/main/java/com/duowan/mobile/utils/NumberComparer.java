/*
 * Equality via equals, where any null argument, even both, gives false.
 */
package com.duowan.mobile.utils;

public class NumberComparer {
    public static <T> boolean equal(T t1, T t2) {
        return t1 != null && t2 != null && t1.equals(t2);
    }
}
