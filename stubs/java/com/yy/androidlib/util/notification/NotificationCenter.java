/*
 * Stand-in for the notification centre of the outside "androidlib" utility library, which no
 * registry serves. Written from its callers: callback interfaces are registered with
 * addCallbacks, observers with addObserver, and getObserver(type) hands back one object of that
 * type whose calls reach every registered observer implementing it.
 */
package com.yy.androidlib.util.notification;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public enum NotificationCenter {
    INSTANCE;

    private static final String TAG = "NotificationCenter";

    private final Set<Class<?>> callbacks = ConcurrentHashMap.newKeySet();
    private final List<Object> observers = new CopyOnWriteArrayList<Object>();
    private final Map<Class<?>, Object> proxies = new ConcurrentHashMap<Class<?>, Object>();

    /**
     * Registers a callback interface and the interfaces nested in it, so that they can be
     * notified.
     */
    public void addCallbacks(Class<?> type) {
        if (type.isInterface()) {
            callbacks.add(type);
        }
        for (Class<?> inner : type.getClasses()) {
            addCallbacks(inner);
        }
    }

    public void addObserver(Object observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(Object observer) {
        observers.remove(observer);
    }

    /**
     * A call on the returned object is made on each observer that implements the type, in the
     * order they were added. A type that was never registered reaches no observer.
     */
    @SuppressWarnings("unchecked")
    public <T> T getObserver(final Class<T> type) {
        Object proxy = proxies.get(type);
        if (proxy == null) {
            proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
                @Override
                public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    if (!callbacks.contains(type)) {
                        Log.w(TAG, "not registered: " + type.getName());
                    } else {
                        for (Object observer : observers) {
                            if (type.isInstance(observer)) {
                                try {
                                    method.invoke(observer, args);
                                } catch (InvocationTargetException e) {
                                    throw e.getCause();
                                }
                            }
                        }
                    }
                    return defaultValue(method.getReturnType());
                }
            });
            proxies.put(type, proxy);
        }
        return (T) proxy;
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == void.class || !type.isPrimitive()) return null;
        if (type == char.class) return (char) 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        return 0;
    }
}
