/*
 * Reports CPU architecture and VFP support through native methods from the yyutil library.
 * getCpuArch throws IllegalStateException unless init has run, while isVFPSupp makes no such
 * check.
 */
package com.lorlator.mobile.util;

public class CPUFeatures {

    public static final int ARM_V7_NEON = 1;
    public static final int ARM_V7 = 2;
    public static final int ARM = 3;
    public static final int MIPS = 4;
    public static final int X86 = 5;

    private static boolean sInited = false;

    static {
        // Any load error is swallowed so the class still loads; init loads again without a catch,
        // so a failure surfaces there instead.
        try {
            System.loadLibrary("yyutil");
        } catch (Throwable e) {
        }
    }

    public static void init() {
        System.loadLibrary("yyutil");
        sInited = true;
    }

    private static native int getCpuArchitecture();

    private static native boolean isVFPSupported();

    public static int getCpuArch() {
        if (!sInited) {
            throw new IllegalStateException("CPUFeatures not inited. haven't call init()?");
        }

        return getCpuArchitecture();
    }

    public static boolean isVFPSupp() {
        return isVFPSupported();
    }
}
