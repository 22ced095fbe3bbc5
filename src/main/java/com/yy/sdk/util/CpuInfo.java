package com.yy.sdk.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** Core count and the first core's top frequency in kHz (0 where the system does not tell). */
public class CpuInfo {
    public static int CPU_COUNT = 0;
    public static long CPU_FREQ = 0;

    public static synchronized void initCpuInfo() {
        CPU_COUNT = Runtime.getRuntime().availableProcessors();
        try (BufferedReader r = new BufferedReader(
                new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            CPU_FREQ = Long.parseLong(r.readLine().trim());
        } catch (IOException | RuntimeException e) {
            CPU_FREQ = 0;
        }
    }
}
