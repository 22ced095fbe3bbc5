/*
 * Logs, at a fixed interval on a background thread, the live threads and a snapshot of heap and
 * native memory use. start launches a StatThread and records it in sThread; stop makes that
 * recorded thread quit and wakes it from its ThreadSleeper pause so the loop can end without
 * waiting out the interval. doStats can also be called directly for a one-off dump.
 */
package com.duowan.mobile.utils;

import android.os.Debug;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Calss for stats threads info.
 *
  */
public class   ThreadStats {
    private static final String TAG = "Threads";

    private static final AtomicReference<StatThread> sThread = new AtomicReference<StatThread>();

    public static void doStats() {
        // Keys of getAllStackTraces are the threads alive at this moment.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();

        StringBuilder log = new StringBuilder();
        log.append("--------- Thread stats begin ---------\n")
            .append("Total thread counts: ").append(threads.size()).append("\n");
        for(Thread t : threads) {
            log.append("Thread id: ").append(t.getId())
               .append(", name: ").append(t.getName())
               .append("\n");
        }
        log.append("--------------------------------------\n");

        // Requests a collection first so free memory is closer to what live objects leave; the VM
        // may ignore the request.
        System.gc();
        float total = Runtime.getRuntime().totalMemory();
        float free =Runtime.getRuntime().freeMemory();

        // Usage is (1 - free/total) * 100 from the earlier reads, so total 64 MB and free 16 MB
        // print 75.00; the printed total and free are read again and may differ slightly.
        log.append("============= memory =================\n")
           .append("max: ").append(Runtime.getRuntime().maxMemory())
           .append(", total: ").append(Runtime.getRuntime().totalMemory())
           .append(", free: ").append(Runtime.getRuntime().freeMemory())
           .append(", usage: ").append(String.format("%.2f", (1 - free / total) * 100))
            .append("%").append("\n");

        Debug.MemoryInfo mem = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mem);

        log.append("Debug info (kB):\n")
           .append("davlikPss: ").append(mem.dalvikPss)
           .append(", davlikPrivateDirty: ").append(mem.dalvikPrivateDirty)
           .append(", nativePss: ").append(mem.nativePss)
           .append(", nativePrivateDirty: ").append(mem.nativePrivateDirty)
           .append("\n")
           .append("======================================\n");

        Log.d(TAG, log.toString());

    }

    /**
     * Each call starts another thread and sThread keeps only the newest, so stop reaches only that
     * one.
     */
    public static void start() {
        StatThread thread = new StatThread();
        thread.start();
        sThread.set(thread);
    }

    public static void stop() {
        StatThread thread = sThread.get();
        if(thread != null) {
            thread.quit();
        }
    }

    private static class StatThread extends Thread {
        private static final long INTERVAL = 20 * 1000;
        private final AtomicBoolean mRun = new AtomicBoolean();
        private final ThreadSleeper mWait = new ThreadSleeper();

        public StatThread() {
            super("ThreadStatsTask");

        }

        @Override
        public void start() {

            // The flag is set before the thread starts so run sees true on its first check.
            mRun.set(true);
            super.start();
        }

        public void quit() {
            mRun.set(false);
            // If quit arrives while doStats runs, the next waitFor starts a fresh wait this wake
            // does not end, so the loop sees the cleared flag only after the full 20 seconds.
            mWait.wake();
        }

        @Override
        public void run() {
            while(mRun.get()){
                ThreadStats.doStats();
                mWait.waitFor(INTERVAL);
            }
        }
    }

}
