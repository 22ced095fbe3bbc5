/*
 * Keeps one receiver list per source class. notifyEvent looks up the receiver's annotated methods
 * by reflection on every call, matching each method by message number and parameter count.
 */
package com.duowan.mobile.service;

import android.os.Handler;

import com.duowan.mobile.utils.YLog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers events to receivers registered under a source class. A receiver's methods marked
 * with {@link MessageHandler} for the event's message are called with the event's arguments:
 * on the receiver's looper when the receiver is a Handler (such as a {@link CallbackHandler}),
 * else on the notifying thread.
 */
public final class EventNotifyCenter {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface MessageHandler {
        int message();
    }

    /**
     * Lists are CopyOnWriteArrayLists, so notifyEvent iterates a snapshot without locking while
     * add and remove change them.
     */
    private static final Map<Class<?>, List<Object>> sReceivers = new ConcurrentHashMap<Class<?>, List<Object>>();

    private EventNotifyCenter() {
    }

    public static void add(Class<?> source, Object receiver) {
        if (source == null || receiver == null) {
            return;
        }
        List<Object> list;
        // The lock makes get-then-put one step, so two threads adding the first receivers of a
        // source cannot each create a list and lose one.
        synchronized (sReceivers) {
            list = sReceivers.get(source);
            if (list == null) {
                list = new CopyOnWriteArrayList<Object>();
                sReceivers.put(source, list);
            }
        }
        // Adding a receiver already in the list changes nothing, so it still gets one delivery per
        // matching method.
        if (!list.contains(receiver)) {
            list.add(receiver);
        }
    }

    /** Removes the receiver from every source. */
    public static void remove(Object receiver) {
        for (List<Object> list : sReceivers.values()) {
            list.remove(receiver);
        }
    }

    public static void notifyEvent(Class<?> source, int message, Object... args) {
        List<Object> list = sReceivers.get(source);
        if (list == null) {
            return;
        }
        // A null argument array becomes one null argument. For example, notifyEvent(S.class, 5,
        // (Object[]) null) calls the one-parameter handlers of message 5 with null.
        final Object[] params = args == null ? new Object[]{null} : args;
        for (final Object receiver : list) {
            for (final Method m : handlersOf(receiver.getClass(), message, params.length)) {
                // Each matching method is posted separately to a Handler receiver, so it runs
                // later on that looper, after notifyEvent returns.
                if (receiver instanceof Handler) {
                    ((Handler) receiver).post(new Runnable() {
                        @Override
                        public void run() {
                            invoke(receiver, m, params);
                        }
                    });
                } else {
                    invoke(receiver, m, params);
                }
            }
        }
    }

    private static List<Method> handlersOf(Class<?> cls, int message, int argCount) {
        List<Method> ret = new ArrayList<Method>();
        // Walks up the superclasses, so annotated methods declared in base classes are found too.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                MessageHandler mh = m.getAnnotation(MessageHandler.class);
                // Only the parameter count is checked. A type mismatch surfaces as an exception
                // from invoke, which is caught and logged.
                if (mh != null && mh.message() == message && m.getParameterTypes().length == argCount) {
                    ret.add(m);
                }
            }
        }
        return ret;
    }

    private static void invoke(Object receiver, Method m, Object[] args) {
        try {
            // Lets private handler methods be called.
            m.setAccessible(true);
            m.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            // The handler's own exception is unwrapped from InvocationTargetException. Because
            // every failure is caught, one failing handler does not stop the rest.
            YLog.error("EventNotifyCenter", "handler %s failed: %s", m.getName(), YLog.stackTraceOf(e.getCause()));
        } catch (Exception e) {
            YLog.error("EventNotifyCenter", "cannot call %s: %s", m.getName(), e);
        }
    }
}
