/*
 * Detects that the device has gone into deep sleep while the screen is off. It compares how far
 * uptime, which pauses during sleep, advanced against elapsed realtime between clock checks.
 * Screen broadcasts registered in startMonitor pass event codes to ScreenMonitor and, after a 10 s
 * delay, either start the clock checks or cancel them. The clock check is a one-shot RTC_WAKEUP
 * alarm that sends a CLOCKTICK intent to LorlaTorService, and sleepCheck rearms it each time the
 * clocks still agree. stopMonitor undoes the receiver, the pending delayed tasks and the alarm.
 */
package com.yy.sdk.sleep;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.yy.sdk.service.LorlaTorService;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.YYDebug;

public class SleepyDetector {
	private static final String TAG = "lorlator-svc";
	private static final int SCREEN_OFF_DELAY = 10000;
	private static final int SCREEN_ON_DELAY = 10000;
	/**
	 * 180000 ms, three minutes between clock checks.
	 */
	private static final int CLOCK_CHECK_INTERV = 180000;
	/**
	 * Uptime must cover at least 80% of the realtime interval for the device to count as awake.
	 */
	private static final float CLOCK_MISS_RATIO = 0.8f;

	private Context mContext;
	private boolean mIsMonitoring;

	private ScreenMonitor mScreenMonitor;

	/**
	 * Baselines for the next interval, reset at construction, on every sleepCheck and when clock
	 * checks start after screen off.
	 */
	private long mLastLiveClock;
	private long mLastRtcClock;

	public SleepyDetector(Context ctx, ScreenMonitor screenMtr) {
		mContext = ctx;
		mScreenMonitor = screenMtr;
		mLastLiveClock = SystemClock.uptimeMillis();
		mLastRtcClock = SystemClock.elapsedRealtime();
		mIsMonitoring = false;
	}

	public synchronized void startMonitor() {
		Log.d(TAG, "sleep-detector start monitor...");

		// The flag keeps the receiver from being registered twice and lets stopMonitor unregister
		// it only when it is registered.
		if (!mIsMonitoring) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			mIsMonitoring = true;
			mContext.registerReceiver(mReceiver, filter);
		}
	}

	public synchronized void stopMonitor() {
		Log.d(TAG, "sleep-detector stop monitor.");

		if (mIsMonitoring) {
			mContext.unregisterReceiver(mReceiver);
			mIsMonitoring = false;
			Daemon.handler().removeCallbacks(mClockMonitor);
			Daemon.handler().removeCallbacks(mRemoveClockMonitor);
			stopClockTicks(mContext);
		}
	}

	public synchronized void sleepCheck() {
		long cur_upt = SystemClock.uptimeMillis();
		long cur_rtc = SystemClock.elapsedRealtime();
		long lived_interv = cur_upt - mLastLiveClock;
		long rtc_interv = cur_rtc - mLastRtcClock;

		// Baselines move before the asleep check, so the next interval always starts from this
		// call even when it returns early.
		mLastLiveClock = cur_upt;
		mLastRtcClock = cur_rtc;

		YYDebug.logfile(TAG, "[clock]past-uptime=" + lived_interv + ",past-RTCtime=" + rtc_interv);
		// Returning here also skips the rearm, so no further clock check is scheduled while
		// ScreenMonitor reports asleep.
		if (mScreenMonitor.isAsleep()) {
			return;
		}

		// uptime stops while the device sleeps, so it falls behind the realtime clock
		if (((float) lived_interv < (float) rtc_interv * CLOCK_MISS_RATIO)) {
			Log.i(TAG, "### clock enter into sleep mode.");
			YYDebug.logfile(TAG, "### clock enter into sleep mode.");
			// For example, a realtime interval of 180000 ms against 100000 ms of uptime gives
			// 100000 < 144000, so event 104 is sent; 170000 ms of uptime would instead rearm the
			// alarm.
			mScreenMonitor.onEvent(104);
		} else {
			scheduleClockTicks(mContext);
		}
	}

	private Runnable mClockMonitor = new Runnable() {
		@Override
		public void run() {
			// The baselines reset here so the first interval measures only time after the screen
			// went off.
			mLastLiveClock = SystemClock.uptimeMillis();
			mLastRtcClock = SystemClock.elapsedRealtime();
			scheduleClockTicks(mContext);
		}
	};

	private Runnable mRemoveClockMonitor = new Runnable() {
		@Override
		public void run() {
			stopClockTicks(mContext);
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;

			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				Log.v(TAG, "broadcast screen on");
				mScreenMonitor.onEvent(100);
				// Screen on cancels a pending start of clock checks and removes the alarm 10 s
				// later; a screen-off within those 10 s cancels that removal.
				Daemon.handler().removeCallbacks(mClockMonitor);
				Daemon.handler().removeCallbacks(mRemoveClockMonitor);
				Daemon.handler().postDelayed(mRemoveClockMonitor, SCREEN_ON_DELAY);
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				Log.v(TAG, "broadcast screen off");
				mScreenMonitor.onEvent(101);
				Daemon.handler().removeCallbacks(mRemoveClockMonitor);
				Daemon.handler().removeCallbacks(mClockMonitor);
				// A screen-on within 10 s cancels this delayed start, so brief screen-off periods
				// never begin clock checks.
				Daemon.handler().postDelayed(mClockMonitor, SCREEN_OFF_DELAY);
			}
		}
	};

	public static void scheduleClockTicks(Context ctx) {
		Intent i = new Intent(ctx, LorlaTorService.class);
		i.setAction("com.yy.sdk.service.CLOCKTICK");
		// Both methods build the same intent action and request code, so the resulting
		// PendingIntents match and cancel reaches the alarm set here.
		PendingIntent pi = PendingIntent.getService(ctx, 0, i, 0);

		AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first leaves at most one pending clock alarm.
		mgr.cancel(pi);

		// RTC_WAKEUP wakes the device when it fires; the trigger is wall-clock time, so changing
		// the clock shifts it.
		mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CLOCK_CHECK_INTERV, pi);
		Log.i(TAG, "schedule a clock check...interv=" + CLOCK_CHECK_INTERV);
	}

	public static void stopClockTicks(Context ctx) {
		Intent i = new Intent(ctx, LorlaTorService.class);
		i.setAction("com.yy.sdk.service.CLOCKTICK");
		PendingIntent pi = PendingIntent.getService(ctx, 0, i, 0);

		AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(pi);
		Log.i(TAG, "stop clock ticks.");
	}
}
