/*
 * Lazily creates and shares process-wide background workers: five HandlerThreads, each with a
 * Handler on its Looper, plus one Timer. Each accessor starts its thread on first use and returns
 * the same Handler afterwards. tryStop quits every thread, cancels the timer and clears all
 * fields, so the next accessor call builds fresh ones. All methods synchronize on the class, so
 * creation and teardown cannot interleave.
 */
package com.yy.sdk.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Timer;

public class Daemon {
	private static Handler sHandler;
	private static HandlerThread sHT;
	
	private static Handler sIconHandler;
	private static HandlerThread sIconHT;
	
	private static Handler sContactHandler;
	private static HandlerThread sContactHT;
	
	private static Handler sLbsHandler;
	private static HandlerThread sLbsHT;
	
	private static Handler sServiceHandler;
	private static HandlerThread sServiceHT;
	
	private static Timer sTimer;
	
	public static synchronized Handler handler() {
		if (sHT == null) {
			sHT = new HandlerThread("yycall-daemon");
			// The thread is started before getLooper() is called, because getLooper() returns null
			// for a thread that was never started.
			sHT.start();
		}
		// The Handler is checked apart from the thread, so it is rebuilt on the existing thread if
		// only the Handler is null.
		if (sHandler == null)
			sHandler = new Handler(sHT.getLooper());
		return sHandler;
	}
	
	public static synchronized Handler contactHandler() {
		if (sContactHT == null) {
			sContactHT = new HandlerThread("yycall-contact");
			sContactHT.start();
		}
		if (sContactHandler == null)
			sContactHandler = new Handler(sContactHT.getLooper());
		return sContactHandler;
	}
	
	public static synchronized Handler iconHandler() {
		if (sIconHT == null) {
			sIconHT = new HandlerThread("yycall-icon");
			sIconHT.start();
		}
		if (sIconHandler == null)
			sIconHandler = new Handler(sIconHT.getLooper());
		return sIconHandler;
	}
	
	public static synchronized Handler lbsHandler() {
		if (sLbsHT == null) {
			sLbsHT = new HandlerThread("yycall-lbs");
			sLbsHT.start();
		}
		if (sLbsHandler == null)
			sLbsHandler = new Handler(sLbsHT.getLooper());
		return sLbsHandler;
	}
	
	public static synchronized Handler serviceHandler() {
		if (sServiceHT == null) {
			sServiceHT = new HandlerThread("yycall-service");
			sServiceHT.start();
		}
		if (sServiceHandler == null)
			sServiceHandler = new Handler(sServiceHT.getLooper());
		return sServiceHandler;
	}
	
	public static synchronized Timer timer() {
		if (sTimer == null)
			sTimer = new Timer("yycall-timer");
		return sTimer;
	}

	public static synchronized void tryStop() {
		if (sHT != null)
			sHT.quit();
		sHT = null;
		sHandler = null;
		
		if (sIconHT != null)
			sIconHT.quit();
		sIconHT = null;
		sIconHandler = null;
		
		if (sContactHT != null)
			sContactHT.quit();
		sContactHT = null;
		sContactHandler = null;
		
		if (sLbsHT != null)
			sLbsHT.quit();
		sLbsHT = null;
		sLbsHandler = null;
		
		if (sServiceHT != null)
			sServiceHT.quit();
		sServiceHT = null;
		sServiceHandler = null;
		
		if (sTimer != null)
			sTimer.cancel();
		sTimer = null;
	}
	
}
