/*
 * Lets one thread pause for up to a timeout while another can end the pause early. Each waitFor
 * installs a new WaitInfo stamped with the current elapsed time, marks it active and waits on this
 * object's monitor; wake clears the flag on the current WaitInfo and notifies.
 */
package com.duowan.mobile.utils;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadSleeper {
    private static class WaitInfo {
        public final long begin;
        public final long waitTime;
        public final AtomicBoolean mWait = new AtomicBoolean();

        public WaitInfo(long b, long time) {
            this.begin = b;
            this.waitTime = time;
        }

        public boolean start() {
          return  mWait.compareAndSet(false, true);
        }

        public boolean isWaitting() {
            return mWait.get() && !isTimeout();
        }

        public boolean stop() {
            return  mWait.compareAndSet(true, false);
        }

        public long getWaitTime() {
            // Remaining time clamped at zero: begin 1000, waitTime 500 and now 1200 give 300.
            return Math.max(0, waitTime + begin - SystemClock.elapsedRealtime());
        }

        public boolean isTimeout() {
            return getWaitTime() == 0;
        }
    }

    private volatile WaitInfo mInfo;

    public ThreadSleeper() {
        mInfo = new WaitInfo(0, 0);
    }

    /**
     * Wake slept thread whch is sleeped by waitFor.
     */
    public void wake() {
        // Notifies only when the current wait is flagged active; a wake before waitFor is lost
        // because waitFor starts with a fresh flag.
        if(mInfo.stop()) {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * Wait a period and wakedup by calling wakeUp.
     * @return if wakedup by calling wakeup, return true; else, returns false, if it is timeout.
     */
    public final boolean waitFor(long timeout) {
        mInfo = new WaitInfo(SystemClock.elapsedRealtime(), timeout);
        if(mInfo.start()) {

            while(mInfo.isWaitting()) {
                // Interrupts are swallowed and the loop resumes until woken or timed out.
                try{
                    synchronized (this) {
                        long remaining = mInfo.getWaitTime();
                        // Rechecked under the monitor so a wake landing after the loop test still
                        // reaches this wait.
                        if (mInfo.isWaitting() && remaining > 0) {
                            this.wait(remaining);
                        }
                    }
                }catch (InterruptedException e) {
                    // do nothing
                }
            }
        }
        // True when time remained as the loop ended, as after wake; a zero timeout returns false
        // at once.
        return !mInfo.isTimeout();
    }
}
