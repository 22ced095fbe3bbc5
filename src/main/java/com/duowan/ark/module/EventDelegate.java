package com.duowan.ark.module;

import com.duowan.ark.util.L;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a handler method (Integer event, Object[] args) on a weakly held target.
 */
public class EventDelegate {
    protected WeakReference<Object> mTarget;
    protected Method mEntry;

    protected EventDelegate() {
    }

    public EventDelegate(Object target, Method entry) {
        mTarget = new WeakReference<Object>(target);
        mEntry = entry;
    }

    public Object target() {
        return mTarget == null ? null : mTarget.get();
    }

    public Method entry() {
        return mEntry;
    }

    /**
     * Returns false once the target is gone, so that the delegate is dropped.
     */
    public boolean invoke(Integer evt, Object[] args) {
        Object target = target();
        if (target == null) {
            return false;
        }
        try {
            mEntry.invoke(target, evt, args);
        } catch (InvocationTargetException e) {
            L.error(target, e.getCause());
        } catch (Exception e) {
            L.error(target, "invoke %s failed: %s", mEntry, e);
        }
        return true;
    }
}
