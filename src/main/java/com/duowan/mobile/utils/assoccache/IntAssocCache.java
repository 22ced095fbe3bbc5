/*
 * Maps int keys to strings, with a memory layer over the int-key records in CacheInfoManager.
 * putValue updates memory at once and writes the database in a YService background task. getValue
 * falls back to a synchronous database read, while peekValue only schedules one. The stored name
 * carries the _IntStr suffix.
 */
package com.duowan.mobile.utils.assoccache;

import com.duowan.mobile.contents.db.CacheInfoManager;
import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.Cache;
import com.duowan.mobile.utils.CacheDataTypes;
import com.duowan.mobile.utils.FP;

import java.util.List;

public class IntAssocCache {

    private final String mCacheName;
    private final Cache<Integer, String> mObjects =new Cache<Integer, String>();
    
    IntAssocCache(String cacheName) {
        mCacheName = cacheName + AssocCacheCreator.INT_ASSOC_CACHE_SUFFIX;
    }
    public void open() {
    }

    public boolean isOpen() {
        return true;
    }

    public void close() {
    }

    public void clear() {
        // The lock on mCacheName is taken only here; the other methods do not use it.
        synchronized(mCacheName) {
            mObjects.release();
            boolean notOpened = !isOpen();
            if(notOpened) {
                open();
            }
            CacheInfoManager.instance().clearIntKeyRecords(mCacheName);
            if(notOpened) {
                close();
            }
        }
    }
    
    public String peekValue(int key) {
        return peekValue(key, true);
    }
    
    public String peekValue(final int key, boolean load) {
        String val = mObjects.get(key);
        // On a miss with load set, the database is read in the background and the value is put in
        // memory. This call still returns null, and a later peek may return it.
        if(val == null && load) {
            // loads the value into memory in the background; this call still returns null
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    final CacheDataTypes.IntKeyCacheRecord raw = loadFromDb(key);
                    final String tmpVal = raw == null? null: raw.value;
                    if(tmpVal != null) {
                        // Only non-null results are kept, so a key absent from the database
                        // schedules a new load on every peek.
                        mObjects.put(key, tmpVal);
                    }
                }
            };
            YService.asyncRun(r);
        }
        return val;
    }
    
    public String getValue(int key) {
        String val = mObjects.get(key);
        // A value read from the database here is returned but not put in memory.
        if(val == null) {
            final CacheDataTypes.IntKeyCacheRecord raw = loadFromDb(key);
            val = raw == null? null: raw.value;
        }
        return val;
    }
    
    
    /**
     * @param value value to look up
     * @return keys associated with the value, or null if there are none
     */
    public int[] findKeyOf(final String value) {
        // Finds this cache's rows whose value matches; an empty result yields null, not an empty
        // array.
        final List<CacheDataTypes.IntKeyCacheRecord> result = CacheInfoManager.instance().getIntKeyRecords(mCacheName, value);
        int []ret = null;
        if(!FP.empty(result)) {
            final int n = result.size();
            ret = new int[n];
            for(int i = 0; i < n; ++i) {
                ret[i] = result.get(i).key;
            }
        }
        return ret;
    }
    
    public void putValue(int key, String obj) {
        putValue(key, obj, null);
    }
    
    public void putValue(final int key, final String obj, final OnSqlOpListener l) {
        // A null value is ignored, so putValue cannot erase a key.
        if(obj == null) {
            return;
        }
        final String tmpV = mObjects.get(key);
        // Skipping an equal value avoids a repeated database write. A different value replaces
        // memory first, so getValue and peekValue see it before the background save ends.
        if(tmpV == null || !obj.equals(tmpV)) {
            mObjects.put(key, obj);
            YService.asyncRun(new Runnable() {
                @Override
                public void run() {
                    saveToDb(key, obj);
                    if (l != null) {
                        // The listener runs on the background thread after the save, always with
                        // 0.
                        l.onDone(0);
                    }
                }
            });
        }
    }
    
    private void saveToDb(int key, String obj) {
        CacheInfoManager.instance().save(new CacheDataTypes.IntKeyCacheRecord(key, mCacheName, obj));
    }
    
    private CacheDataTypes.IntKeyCacheRecord loadFromDb(int key) {
        return CacheInfoManager.instance().get(key, mCacheName);
    }
}
