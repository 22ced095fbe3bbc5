package com.duowan.mobile.utils;

public final class CpuInfoUtils {
    private CpuInfoUtils() {
    }

    /** True on a device with at least four cores, enough for the heavier video work. */
    public static boolean powerfulCpuDevice() {
        return Runtime.getRuntime().availableProcessors() >= 4;
    }
}
