/*
 * Connects listeners to YData values. Each instance registers itself with one YData when it is
 * built and holds at most one listener. Setting that listener fires it at once with the current
 * value and a null old value; after that, YData calls it on each change made by any other manager.
 * The static addListener overloads create anonymous managers and hold them strongly in
 * msAnonymousManagers, which keeps YData's weak references alive until removeListener. The
 * reflective overloads wrap a target method taking (YData, Object, Object), keep the target only
 * weakly and unregister once it is collected; the activity and fragment forms also skip calls
 * while the target is inactive or not visible.
 */
package com.duowan.pad.base.communication;

import android.app.Fragment;
import android.view.View;

import com.duowan.ark.util.Utils;
import com.duowan.pad.ui.YActivity;
import com.yy.androidlib.util.logging.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

@SuppressWarnings("unchecked")
public class YDataManager<T> {
    
    /**
     * Signature that reflective handler methods must declare, matching onValueSet: (YData key,
     * Object newValue, Object oldValue).
     */
    private static final Class<?>[] PARAMETER_TYPES = new Class<?>[] {
        YData.class, Object.class, Object.class,
    };
    
    public static void setValue(YData key, Object value) {
        // No operator is passed here, so every registered listener is notified.
        key.setValue(value);
    }
    
    /**
     * These strong references are all that keep anonymous managers alive, since YData holds them
     * only weakly. Adding the same listener twice replaces the entry; the earlier manager keeps
     * notifying only until it is garbage-collected.
     */
    private static final HashMap<onValueSetListener, YDataManager<?>> msAnonymousManagers =
            new HashMap<onValueSetListener, YDataManager<?>>();
    public static void addListener(YData key, onValueSetListener listener) {
        // The listener is set before the manager is stored, so it fires once with the current
        // value during this call.
        YDataManager<Object> manager = new YDataManager<Object>(key);
        manager.setOnValueSetListener(listener);
        msAnonymousManagers.put(listener, manager);
    }
    
    public static void removeListener(onValueSetListener listener) {
        // A listener that was never added, or was already removed, has no entry, so get returns
        // null and this line throws NullPointerException. Clearing the listener first stops
        // notifications even if the manager survives until collection.
        msAnonymousManagers.get(listener).setOnValueSetListener(null);
        msAnonymousManagers.remove(listener);
    }

    
    public static void addListener(YData data, Object o, String methodName) {
        // Looks up methodName with PARAMETER_TYPES through Utils.getMethod, then delegates to the
        // Method overload.
        Method m = Utils.getMethod(o, methodName, PARAMETER_TYPES);
        addListener(data, o, m);
    }
    
    public static void addListener(YData data, final Object o, final Method m) {
        // The target is held only weakly, so registering does not keep it alive. The first
        // notification after it is collected removes this listener. The initial call from
        // setOnValueSetListener runs the target's method before addListener returns.
        final WeakReference<Object> wr = new WeakReference<Object>(o);
        addListener(data, new onValueSetListener() {
            @Override
            public void onValueSet(YData data, Object newValue, Object oldValue) {
                Object o = wr.get();
                if (o == null)
                    YDataManager.removeListener(this);
                else {
                    try {
                        m.invoke(o, data, newValue, oldValue);
                    }
                    catch (Exception e) {
                        Logger.warn(o, "invoke value set fail : %s", e);
                    }
                }
            }
        });
    }
    
    public static void addListener(YData data, View v, String methodName) {
        Method m = Utils.getMethod(v, methodName, PARAMETER_TYPES);
        addListener(data, v, m);
    }
    
    /**
     * Same as the Object form but for a View; Java picks the overload from the argument's static
     * type, so a View passed as Object goes through the Object form.
     */
    public static void addListener(YData data, final View v, final Method m) {
        final WeakReference<View> wr = new WeakReference<View>(v);
        addListener(data, new onValueSetListener() {
            @Override
            public void onValueSet(YData data, Object newValue, Object oldValue) {
                View v = wr.get();
                if (v == null)
                    YDataManager.removeListener(this);
                else {
                    try {
                        m.invoke(v, data, newValue, oldValue);
                    }
                    catch (Exception e) {
                        Logger.warn(v, "invoke value set fail : %s", e);
                    }
                }
            }
        });
    }
    
    
    public static void addListener(YData data, YActivity ya, String methodName) {
        Method m = Utils.getMethod(ya, methodName, PARAMETER_TYPES);
        addListener(data, ya, m);
    }
    
    public static void addListener(YData data, final YActivity ya, final Method m) {
        final WeakReference<YActivity> wr = new WeakReference<YActivity>(ya);
        addListener(data, new onValueSetListener() {
            @Override
            public void onValueSet(YData data, Object newValue, Object oldValue) {
                YActivity ya = wr.get();
                if (ya == null)
                    YDataManager.removeListener(this);
                else if (ya.isActive()) {
                    try {
                        m.invoke(ya, data, newValue, oldValue);
                    }
                    catch (Exception e) {
                        Logger.warn(ya, "invoke value set fail : %s", e);
                    }
                }
            }
        });
    }
    
    public static void addListener(YData data, Fragment f, String methodName) {
        Method m = Utils.getMethod(f, methodName, PARAMETER_TYPES);
        addListener(data, f, m);
    }
    
    public static void addListener(YData data, final Fragment f, final Method m) {
        final WeakReference<Fragment> wr = new WeakReference<Fragment>(f);
        addListener(data, new onValueSetListener() {
            @Override
            public void onValueSet(YData data, Object newValue, Object oldValue) {
                Fragment f = wr.get();
                if (f == null)
                    YDataManager.removeListener(this);
                else if (f.isVisible()) {
                    try {
                        m.invoke(f, data, newValue, oldValue);
                    }
                    catch (Exception e) {
                        Logger.warn(f, "invoke value set fail : %s", e);
                    }
                }
            }
        });
    }
    
    
    public static interface onValueSetListener {
        public void onValueSet(YData key, Object newValue, Object oldValue);
    }

    private YData mData;
    /**
     * Package-private so YData can read the listener directly during notification.
     */
    onValueSetListener mListener;

    public YDataManager(YData key) {
        mData = key;
        // Registers as soon as it is built, so the instance starts receiving changes as soon as a
        // listener is set.
        mData.addManager(this);
    }
    
    /**
     * 托管模式 : v -> m
     */
    public void set(T value) {
        // Passes this as the operator, so this manager's own listener is not called back for its
        // own change.
        mData.setValue(value, this);
    }
    
    /**
     * 取值
     */
    public T get() {
        // Unchecked cast: a stored value of another type makes the caller fail with
        // ClassCastException when it uses the result.
        return (T) mData.getValue();
    }
    
    /**
     *  托管模式 : m -> v
     *  注意该托管是单向的，m -> v
     *  托管设置时会初始化VALUE， 从m -> v 方向赋值
     */
    public void setOnValueSetListener(onValueSetListener listener) {
        mListener = listener;
        if (listener != null)
            listener.onValueSet(mData, mData.getValue(), null);
    }
    
    
}
