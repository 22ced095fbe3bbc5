/*
 * Static front end for YSignal. send and the plain listener methods forward to the signal
 * constant. The reflective overloads look up a handler method whose parameters match the signal's
 * declared types, and wrap it in an anonymous listener. Each wrapper holds its target weakly,
 * removes itself on the first delivery after the target is collected, and logs invocation failures
 * instead of throwing them. The activity and fragment wrappers skip delivery while the activity is
 * inactive or the fragment is not visible.
 */
package com.duowan.pad.base.communication;

import android.app.Fragment;
import android.view.View;

import com.duowan.ark.util.Utils;
import com.duowan.pad.ui.YActivity;
import com.yy.androidlib.util.logging.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class YSignalManager {

	public static interface onSignalListener {
		public void onSignalReceive(YSignal key, Object... args);
	}

	public static void send(YSignal key, Object... args) {
		// args reaches each listener as one array: send(OpenWeb, url) delivers a one-element
		// array.
		key.send(args);
	}

	public static int addListener(YSignal key, onSignalListener listener) {
		return key.addListener(listener);
	}

	public static void removeListener(YSignal key, int listenerKey) {
		key.removeListener(listenerKey);
	}

	public static void removeListener(YSignal key, onSignalListener listener) {
		key.removeListener(listener);
	}

	/**
	 * The handler must match the signal's declared types; for RecordLikeCount that is a method
	 * taking (Integer, Integer, String).
	 */
	public static int addListener(YSignal key, Object o, String methodName) {
		Method m = Utils.getMethod(o, methodName, key.getParameterTypes());
		return addListener(key, o, m);
	}

	public static int addListener(YSignal key, final Object o, final Method m) {
		// No strong map is needed here, unlike YDataManager, because YSignal keeps the wrapper
		// strongly in its table. Removing itself inside onSignalReceive is allowed because send
		// iterates a copy.
		final WeakReference<Object> wr = new WeakReference<Object>(o);
		return addListener(key, new onSignalListener() {
			@Override
			public void onSignalReceive(YSignal key, Object... args) {
				Object o = wr.get();
				if (o == null)
					YSignalManager.removeListener(key, this);
				else {
					try {
						// The array is spread into the method's parameters, so the argument count
						// and types passed to send must fit the handler; a mismatch is logged as a
						// failure.
						m.invoke(o, args);
					} catch (Exception e) {
						Logger.warn(o, "invoke signal receive fail : %s", e);
					}
				}
			}
		});
	}

	public static int addListener(YSignal key, View v, String methodName) {
		Method m = Utils.getMethod(v, methodName, key.getParameterTypes());
		return addListener(key, v, m);
	}

	public static int addListener(YSignal key, final View v, final Method m) {
		final WeakReference<View> wr = new WeakReference<View>(v);
		return addListener(key, new onSignalListener() {
			@Override
			public void onSignalReceive(YSignal key, Object... args) {
				View v = wr.get();
				if (v == null)
					YSignalManager.removeListener(key, this);
				else {
					try {
						m.invoke(v, args);
					} catch (Exception e) {
						Logger.warn(v, "invoke signal receive fail : %s", e);
					}
				}
			}
		});
	}

	public static int addListener(YSignal key, YActivity ya, String methodName) {
		Method m = Utils.getMethod(ya, methodName, key.getParameterTypes());
		return addListener(key, ya, m);
	}

	/**
	 * Deliveries made while the activity is inactive are dropped, not queued.
	 */
	public static int addListener(YSignal key,final YActivity ya, final Method m) {
		final WeakReference<YActivity> wr = new WeakReference<YActivity>(ya);
		return addListener(key, new onSignalListener() {
			@Override
			public void onSignalReceive(YSignal key, Object... args) {
				YActivity ya = wr.get();
				if (ya == null)
					YSignalManager.removeListener(key, this);
				else if (ya.isActive()) {
					try {
						m.invoke(ya, args);
					} catch (Exception e) {
						Logger.warn(ya, "invoke signal receive fail : %s", e);
					}
				}
			}
		});
	}

	public static int addListener(YSignal key, Fragment f, String methodName) {
		Method m = Utils.getMethod(f, methodName, key.getParameterTypes());
		return addListener(key, f, m);
	}

	/**
	 * Deliveries made while the fragment is not visible are dropped, not queued.
	 */
	public static int addListener(YSignal key, final Fragment f, final Method m) {
		final WeakReference<Fragment> wr = new WeakReference<Fragment>(f);
		return addListener(key, new onSignalListener() {
			@Override
			public void onSignalReceive(YSignal key, Object... args) {
				Fragment f = wr.get();
				if (f == null)
					YSignalManager.removeListener(key, this);
				else if (f.isVisible()) {
					try {
						m.invoke(f, args);
					} catch (Exception e) {
						Logger.warn(f, "invoke signal receive fail : %s", e);
					}
				}
			}
		});
	}
}
