/*
 * Base for caches kept as database records in CacheInfoManager under mCacheName, with an in-memory
 * Cache for subclasses. open and close do nothing, and isOpen is always true.
 */
package com.duowan.mobile.utils.assoccache;

import com.duowan.mobile.contents.db.CacheInfoManager;
import com.duowan.mobile.utils.Cache;

/**
 * @param <K> key type
 * @param <V> value type
 */
public class AssocCacheTemplate<K, V> {
    public static final String TAG = "AssocCacheTemplate";

    protected final String mCacheName;
    protected final Cache<K, V> mObjects = new Cache<K, V>();

    AssocCacheTemplate(String cacheName) {
        mCacheName = cacheName;
    }

    public void open() {
    }

    public boolean isOpen() {
        return true;
    }

    public void close() {
    }

    protected void removeMemCache(K key) {
        mObjects.remove(key);
    }

    /**
     * Removes both int-key and string-key records stored under mCacheName; entries in mObjects are
     * left in place.
     */
    public void clear() {
        // clear db
        CacheInfoManager.instance().clearIntKeyRecords(mCacheName);
        CacheInfoManager.instance().clearStrKeyRecords(mCacheName);
    }

}
