/*
 * A thread-safe key-value cache that holds its values through soft references, so the garbage
 * collector may clear them when memory runs low. get and remove give null both for a missing key
 * and for a value that has been collected. size and containsKey still count entries whose values
 * are already gone. getValues returns only the values that are still alive.
 */
package com.duowan.mobile.im.db;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryCache<K, V> {
    /**
     * Because this is a ConcurrentHashMap, a null key throws in get, put, remove and containsKey.
     */
    private ConcurrentHashMap<K, SoftReference<V>> mData = new ConcurrentHashMap<K, SoftReference<V>>();

    public V get(K id) {
        SoftReference<V> wr = mData.get(id);
        return wr == null ? null : wr.get();
    }

    public void put(K id, V value) {
        SoftReference<V> wr = new SoftReference<V>(value);
        mData.put(id, wr);
    }
    public V remove(K id) {
        SoftReference<V> item = mData.remove(id);
        return item != null ? item.get() : null;
    }

    public int size() {
        return mData.size();
    }

    public boolean containsKey(K id) {
        return mData.containsKey(id);
    }

    public List<V> getValues() {
        List<V> list = new ArrayList<V>();
        for (SoftReference<V> value : mData.values()) {
            if (value != null) {
                V v = value.get();
                if (v != null) {
                    list.add(v);
                }
            }
        }
        return list;
    }

    public void clear() {
        mData.clear();
    }
}
