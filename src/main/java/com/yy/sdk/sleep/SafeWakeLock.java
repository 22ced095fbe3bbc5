/*
 * Wraps a PowerManager.WakeLock so repeated acquire or release calls take effect only once,
 * guarded by a flag plus the lock's own held state. releaseDelayed schedules a release on the
 * shared Daemon timer, and that release is skipped if an acquire happened in between, which it
 * detects by comparing an acquire counter. In debug builds each held lock is recorded in one
 * static map keyed by identity hash, and when two or more are held at once the map is dumped to a
 * log file.
 */
package com.yy.sdk.sleep;

import android.os.PowerManager;

import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.YYDebug;

import java.util.HashMap;
import java.util.TimerTask;

public class SafeWakeLock {

	private PowerManager.WakeLock mLock;
	private boolean mAcquired;
	private String mInfo;
	private int mAcquireCount;

	public SafeWakeLock(PowerManager.WakeLock wlock, String info) {
		mLock = wlock;
		mInfo = info;
		mAcquired = false;
		Log.d("lorlator-svc", "[wakelock]created : " + wlock);
	}

	public synchronized void acquire() {
		// Returning when the lock is already held, by this wrapper or through the raw lock, keeps
		// this object from stacking a second acquire on the same lock.
		if (mAcquired || mLock.isHeld())
			return;

		mLock.acquire();
		mAcquired = true;
		// Only ever incremented, never reset, so a snapshot taken in releaseDelayed identifies one
		// specific acquire.
		mAcquireCount++;
		if (YYDebug.DEBUG) {
			synchronized (sPendingWakelocks) {
				int wlockId = System.identityHashCode(mLock);
				sPendingWakelocks.put(wlockId, mInfo + mLock.toString());
				// Two or more entries means another wrapper still holds its lock while this one is
				// taken.
				if (sPendingWakelocks.size() >= 2) {
					StringBuilder sb = new StringBuilder();
					sb.append("dumping wakelocks for suspected leak:\n");
					for (String s : sPendingWakelocks.values())
						sb.append(s).append("\n");
					YYDebug.logfile("wakelock", sb.toString());
				}
			}
		}
		Log.d("lorlator-svc", "[wakelock]acquired : " + mLock);
	}

	public synchronized void release() {
		if (!mAcquired || !mLock.isHeld())
			return;

		mLock.release();
		mAcquired = false;
		if (YYDebug.DEBUG) {
			synchronized (sPendingWakelocks) {
				synchronized (sPendingWakelocks) {
					int wlockId = System.identityHashCode(mLock);
					sPendingWakelocks.remove(wlockId);
				}
			}
		}
		Log.d("lorlator-svc", "[wakelock]released : " + mLock);
	}

	/**
	 * These checks run now. When the timer fires it releases only if no acquire came since, so an
	 * earlier release, with or without a new acquire, turns it into a no-op.
	 */
	public synchronized void releaseDelayed(long delay) {
		if (!mAcquired || !mLock.isHeld())
			return;

		Log.d("lorlator-svc", "[wakelock]delay release in " + delay + "ms :" + mLock);
		final int acquireCount = mAcquireCount;
		Daemon.timer().schedule(new TimerTask() {
			@Override
			public void run() {
				// Locking on the wrapper makes the counter check and the release atomic with
				// respect to acquire.
				synchronized (SafeWakeLock.this) {
					if (acquireCount == mAcquireCount)
						release();
				}
			}
		}, delay);
	}

	/**
	 * Shared by every instance and guarded by its own monitor, separate from each instance's lock.
	 */
	private static HashMap<Integer, String> sPendingWakelocks = new HashMap<Integer, String>();
}
