/*
 * Uncaught-exception handler that saves the crash trace before handing the crash on. It appends
 * the trace to uncaught_exception.txt in the external log directory or the app cache. It then
 * closes or flushes the LogToES log on a new thread. Finally, it runs the optional IUEHCustomTask
 * and then the wrapped handler on the crashing thread.
 */
package com.duowan.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.duowan.ark.util.L;
import com.yy.androidlib.util.logging.LogToES;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class DefaultUEH implements Thread.UncaughtExceptionHandler {

	/**
	 * Set only by the three-argument constructor; null means no close was requested.
	 */
	private AtomicBoolean mCloseLogOnUEH = null;
	private final Thread.UncaughtExceptionHandler mUserHandler;
	private final String mCachePath;

	public DefaultUEH(Thread.UncaughtExceptionHandler userHandler, Context context) {
		mUserHandler = userHandler;
		if (context != null) {
			File f = context.getCacheDir();
			// With no context, the cache path stays null.
			mCachePath = f == null ? getCacheDir(context) : f.getAbsolutePath();
		} else {
			mCachePath = null;
		}
	}

	private IUEHCustomTask mCustomTask;

	public DefaultUEH(Thread.UncaughtExceptionHandler userHandler, Context context, boolean isClose) {
		this(userHandler, context);
		mCloseLogOnUEH = new AtomicBoolean(isClose);
	}

	public void setCustomTask(IUEHCustomTask customTask){
		mCustomTask = customTask;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// Fields are copied to finals so the Runnable below sees one consistent set.
		final AtomicBoolean shouldCloseWrap = mCloseLogOnUEH;
		final IUEHCustomTask customTask = mCustomTask;
		final Thread.UncaughtExceptionHandler userHandler = mUserHandler;
		final boolean demandClose = shouldCloseWrap != null && shouldCloseWrap.get();
		final boolean noCustomUEH = customTask == null && userHandler == null;
		final String str = throwable != null ? stackTraceOf(throwable) : null;
		if (str != null) {
			writeTraceToLog(str, mCachePath);
		}

		// The log is closed when requested or when no later handler will run. Otherwise it is only
		// flushed, so those handlers can keep writing to it.
		if (demandClose || noCustomUEH) {
			close();
		} else {
			flush();
		}

		if (throwable != null) {
			final Runnable task = new Runnable() {
				public void run() {
					if (customTask != null) {
						customTask.onCrash(str);
					}
					if (userHandler != null) {
						userHandler.uncaughtException(thread, throwable);		
					}
				}
			};
			if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
				task.run();
			} else {
				// Both branches run the task on this thread. A background thread first gets a
				// Looper, so code in the task that creates a Handler can do so.
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}
				task.run();
			}
		}

	}

	/**
	 * Appends the trace with the current time. Write failures are logged to logcat and never
	 * propagate out of the handler.
	 */
	private static void writeTraceToLog(String traces, String cachePath) {
		final String tmpUncaughtFile = "uncaught_exception.txt";
		if (externalStorageExist()) {
			try {
				LogToES.writeLogToFile(LogToES.getLogPath(), tmpUncaughtFile, traces, true, System.currentTimeMillis());
				L.error("DefaultUEH", traces);
			} catch (Exception e) {
				Log.e("DefaultUEH", e.toString());
			}
		} else {
			try {
				LogToES.writeLogToFile(cachePath, tmpUncaughtFile, traces, true, System.currentTimeMillis());
				L.error("DefaultUEH", traces);
			} catch (Exception e) {
				Log.e("DefaultUEH", e.toString());
			}
		}

	}

	private static String cacheDir(Context context) {
		return "/data/data/" + context.getPackageName() + "/cache";
	}

	/**
	 * Prefers the parent of the files directory, so "/data/data/pkg/files" gives
	 * "/data/data/pkg/cache". The hard-coded path is used only when that parent is missing or
	 * empty.
	 */
	public static String getCacheDir(Context context) {
		String path = cacheDir(context);
		File f = context.getFilesDir();
		if (f != null) {
			String parent = f.getParent();
			if (parent != null && parent.length() > 0) {
				path = parent + "/cache";
			}
		}
		return path;
	}

	private String stackTraceOf(final Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}

	private static void close() {
		final Runnable command = new Runnable() {
			@Override
			public void run() {
				LogToES.close();
			}
		};
		executeCommand(command);
	}

	private static void flush() {
		final Runnable command = new Runnable() {
			@Override
			public void run() {
				LogToES.flush();
			}
		};
		executeCommand(command);
	}

	/**
	 * Each call starts a new executor, and callers never wait for the command. A close or flush
	 * may therefore still be running when the caller goes on.
	 */
	private static void executeCommand(final Runnable command) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(command);
	}

	/**
	 * Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY returns false.
	 */
	public static boolean externalStorageExist() {
		return Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED);
	}

	public static interface IUEHCustomTask {
		public void onCrash(String trace);
	}
}
