/*
 * Argument checks that throw IllegalArgumentException for a null reference or a zero int, and
 * otherwise return without effect.
 */
package com.duowan.mobile.utils;

public final class AssertUtil {
    private AssertUtil() {
    }

    public static void assertNotNull(Object o) {
        if (o == null) {
            throw new IllegalArgumentException("null value");
        }
    }

    public static void assertNotZero(int n) {
        if (n == 0) {
            throw new IllegalArgumentException("zero value");
        }
    }
}
