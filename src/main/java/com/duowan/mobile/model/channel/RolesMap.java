/*
 * A ConcurrentHashMap that keeps at most 128 entries. It tracks key access order in a separate
 * list and evicts the least recently used keys after each insert. Every override holds the map's
 * own monitor so that the list and the map change together.
 */
package com.duowan.mobile.model.channel;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RolesMap<K,V> extends ConcurrentHashMap<K,V> {

    private static final long serialVersionUID = -2448706393964854000L;
    private final Integer MAX_COUNT = 128;
    /**
     * Index 0 holds the least recently accessed key, so eviction removes entries from the front of
     * the list.
     */
    private ArrayList<Object> mKeyQueue = new ArrayList<Object>();
    
    @Override
    public V put(K key, V value) {
        synchronized (this) {
            // A key that is already present keeps its place in the list, so overwriting it does
            // not make it more recent; only get does that.
            if (!mKeyQueue.contains(key)) {
                mKeyQueue.add(key);
            }
            V r = super.put(key, value);
            clearNotRecentlyAccessed();
            return r;
        }
    }
    
    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        synchronized (this) {
            for (K key : m.keySet()) {
                if (!mKeyQueue.contains(key)) {
                    mKeyQueue.add(key);
                }
            }
            super.putAll(m);
            clearNotRecentlyAccessed();
        }
    }
    
    @Override
    public V putIfAbsent(K key, V value) {
        synchronized (this) {
            if (!mKeyQueue.contains(key)) {
                mKeyQueue.add(key);
            }
            V r = super.putIfAbsent(key, value);
            clearNotRecentlyAccessed();
            return r;
        }
    }
    
    @Override
    public V get(Object key) {
        synchronized (this) {
            // get moves a tracked key to the end of the list, marking it most recent.
            if (mKeyQueue.contains(key)) {
                mKeyQueue.remove(key);
                mKeyQueue.add(key);
            }
            return super.get(key);
        }
    }
    
    @Override
    public V remove(Object key) {
        synchronized (this) {
            mKeyQueue.remove(key);
            return super.remove(key);
        }
    }
    
    @Override
    public boolean remove(Object key, Object value) {
        synchronized (this) {
            boolean removed = super.remove(key, value);
            // The list is updated only when the key was actually mapped to that value and removed.
            if (removed) {
                mKeyQueue.remove(key);
            }
            return removed;
        }
    }
    
    @Override
    public void clear() {
        synchronized (this) {
            mKeyQueue.clear();
            super.clear();
        }
    }
    
    // Evicts the least recently accessed keys once the map grows past MAX_COUNT.
    private void clearNotRecentlyAccessed() {
        // The count is zero or negative while the list holds 128 keys or fewer, and then the loop
        // does nothing. For example, adding a 129th distinct key gives 1, which evicts the key at
        // index 0.
        int removeCount = mKeyQueue.size() - MAX_COUNT;
        for (int i = 0; i < removeCount; i++) {
            Object key = mKeyQueue.remove(0);
            // The key is already off the list, so super.remove skips the overridden remove and its
            // second list update.
            super.remove(key);
        }
    }
}
