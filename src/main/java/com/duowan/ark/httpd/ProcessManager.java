package com.duowan.ark.httpd;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU use of this process and of the whole system, in percent, since the previous call (since
 * boot on the first), read from /proc.
 */
public class ProcessManager {
    private static ProcessManager sInstance = null;

    private long mLastTotal = 0;
    private long mLastIdle = 0;
    private long mLastSelf = 0;

    public static class CpuUsage {
        public double current;
        public double system;
    }

    public static synchronized ProcessManager instance() {
        if (sInstance == null) {
            sInstance = new ProcessManager();
        }
        return sInstance;
    }

    public synchronized CpuUsage getCpuUsage() {
        CpuUsage usage = new CpuUsage();
        try {
            // cpu  user nice system idle iowait irq softirq ...
            String[] cpu = firstLine("/proc/stat").trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < cpu.length; i++) {
                total += Long.parseLong(cpu[i]);
            }
            long idle = Long.parseLong(cpu[4]) + (cpu.length > 5 ? Long.parseLong(cpu[5]) : 0);
            // pid (comm) state ... utime stime: the 12th and 13th fields after the comm
            String stat = firstLine("/proc/self/stat");
            String[] self = stat.substring(stat.lastIndexOf(')') + 2).split("\\s+");
            long selfTime = Long.parseLong(self[11]) + Long.parseLong(self[12]);

            long dTotal = total - mLastTotal;
            if (dTotal > 0) {
                usage.system = 100.0 * (dTotal - (idle - mLastIdle)) / dTotal;
                usage.current = 100.0 * (selfTime - mLastSelf) / dTotal;
            }
            mLastTotal = total;
            mLastIdle = idle;
            mLastSelf = selfTime;
        } catch (Exception e) {
            // no /proc here: no figures
        }
        return usage;
    }

    private static String firstLine(String path) throws IOException {
        BufferedReader r = new BufferedReader(new FileReader(path));
        try {
            return r.readLine();
        } finally {
            r.close();
        }
    }
}
