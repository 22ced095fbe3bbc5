/*
 * A size-bounded cache made of three concurrent maps, or levels. New keys enter the last level,
 * and each hit in get moves the entry up one level toward level 0. When a put adds a new key and
 * the total size exceeds capacity, drop clears whole levels from the last one upward, and trims
 * level 0 only if it alone is still too large. Entries in later levels are therefore evicted
 * first.
 */
package com.duowan.mobile.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cache<K, V> {
    private static final int LEVEL = 3; 
    private static final int MAX = 256;
    
    private List<Map<K, V>> cache = new CopyOnWriteArrayList<Map<K, V>>();
    private int capacity = MAX;

    public Cache(int max) {
        this.capacity = max;
        for (int i = 0; i < LEVEL; i++) {
            cache.add(new ConcurrentHashMap<K, V>());
        }
    }
    
    public Cache() {
        this(MAX);
    }
    
    public V get(K key) {
        V value = null;
        Map<K, V> prev = cache.get(0);
        // A key found in level 2 is removed there and put into level 1. A key found in level 0 has
        // prev equal to level 0 itself, so it stays where it is.
        for(Map<K, V> map : cache) {
            value = map.get(key);
            if (value != null) {
                map.remove(key);
                prev.put(key, value);
                break;
            }
            prev = map;
        }
        return value;
    }
    
    public boolean containsKey(K key) {
        for (Map<K, V> map : cache) {
            if (map.containsKey(key)) {
                return true;
            }
        }
        return false;
    }
    
    public V put(K key, V value) {
        V prev = null;
        // A null key or value is ignored and null is returned, so a null from get can only mean
        // the key is absent.
        if (key != null && value != null) {
            boolean isSet = false;
            for (Map<K, V> map : cache) {
                // An existing key is updated in whichever level holds it, with no promotion and no
                // call to drop.
                if (map.containsKey(key)) {
                    prev = map.put(key, value);
                    isSet = true;
                    break;
                }
            }
            if (isSet == false) {
                prev = FP.last(cache).put(key, value);
                drop();
            }
        }
        return prev;
    }
    
    public void remove(K key) {
        if (key != null) {
            for (Map<K, V> map : cache) {
                map.remove(key);
            }
        }
    }
    
    private void drop() {
        int sz = 0;
        for (Map<K, V> map : cache) {
            sz += map.size();
        }
        // Example: with capacity 4 and level sizes 2, 2 and 1, sz is 5, so level 2 is cleared, sz
        // becomes 4 and the loop stops. Level 0 is never cleared here.
        int i = LEVEL - 1;
        while (sz > this.capacity && i > 0) {
            sz -= cache.get(i).size();
            cache.get(i).clear();
            --i;
        }
        // Only level 0 is left over capacity, so it is replaced with a new map built from FP.take
        // of capacity and level 0's entries.
        if (sz > this.capacity) {
            cache.set(0, new ConcurrentHashMap<K, V>(FP.take(this.capacity, cache.get(0))));
        }
    }
    
    public void release() {
        for (Map<K, V> m : cache) {
            m.clear();
        }
    }
    
    public List<Pair<K, V>> toList() {
        List<Pair<K, V>> xs = new ArrayList<Pair<K, V>>();
        // Pairs come out level by level, starting with level 0.
        for (Map<K, V> me : cache) {
            xs = FP.concat(xs, FP.M.toList(me));
        }
        return xs;
    }
    
    /**
     * Each pair goes through put, so new keys land in the last level and can trigger drop.
     */
    public void fromList(List<Pair<K, V>> xs) {
        for (Pair<K, V> p : xs) {
            put(p.first, p.second);
        }
    }
    
    public boolean empty() {
        for (Map<K, V> m : cache) {
            if (!m.isEmpty())
                return false;
        }
        return true;
    }
}
