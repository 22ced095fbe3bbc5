package com.lorlator.mobile.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners of one kind. notify runs the runner for each listener added, in the order added; a
 * listener added or removed meanwhile takes effect from the next notify.
 */
public class ListenerMgr<T> {
    public interface ListenerRunner<T> {
        void run(T listener);
    }

    private final CopyOnWriteArrayList<T> mListeners = new CopyOnWriteArrayList<T>();

    public void add(T listener) {
        mListeners.addIfAbsent(listener);
    }

    public void remove(T listener) {
        mListeners.remove(listener);
    }

    public void notify(ListenerRunner<T> runner) {
        for (T listener : mListeners) {
            runner.run(listener);
        }
    }
}
