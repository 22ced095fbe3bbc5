/*
 * Turns nullable Integer, Long or enum values into primitives, returning UNKNOWN
 * (Integer.MIN_VALUE) for null.
 */
package com.duowan.mobile.utils;

public class ProtoDataConverter {

    public static final int UNKNOWN = 0x80000000;

    public static int convert(Integer i){
        return i == null ? UNKNOWN : i.intValue();
    }

    public static long convert(Long i){
        // Null yields -2147483648L here, not Long.MIN_VALUE.
        return i == null ? UNKNOWN : i.longValue();
    }

    public static int convert(Enum<?> i){
        return i == null ? UNKNOWN : i.ordinal();
    }
}
