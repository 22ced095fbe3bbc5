/*
 * Keeps several string values per string key as one joined record in CacheInfoManager. add reads
 * the stored string and saves it with the new value appended after mSeparator, getValue splits it
 * back, and getKeysOf scans every record for a value. No call uses the in-memory cache, so each
 * one reads the database. Subclasses choose whether a value that is already present is skipped.
 */
package com.duowan.mobile.utils.assoccache;

import android.text.TextUtils;

import com.duowan.mobile.contents.db.CacheInfoManager;
import com.duowan.mobile.utils.CacheDataTypes;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.List;

public class CombinableValuesCache extends AssocCacheTemplate<String, String> {
    
    private final String mSeparator;
    /**
     * When true, add leaves the record unchanged if the value is already one of its parts.
     */
    private final boolean mFilterRepeatedValue;

    /**
     * @param cacheName
     * @param separator separator for multiple values. 
     */
    CombinableValuesCache(String cacheName, String separator, boolean filterRepeatedValue) {
        super(cacheName);
        mFilterRepeatedValue = filterRepeatedValue;
        mSeparator = separator;
    }

    public void add(String key, String value) {
        if(StringUtils.isNullOrEmpty(key) || value == null || !isOpen()) {
            YLog.error(this, "lcy failed to add assoc, for not opened, or key value invalid, key %s, value %s", key, value);
            return;
        }
        String strVal = CacheInfoManager.instance().getValue(key, mCacheName);
        if(strVal == null) {
            CacheInfoManager.instance().save(
                    new CacheDataTypes.StrKeyCacheRecord(key, mCacheName, value));
        } else {
            // With separator "," and stored "a,b", adding "b" finds a match and returns without
            // saving, while adding "c" saves "a,b,c". TextUtils.split treats mSeparator as a
            // regular expression.
            if(mFilterRepeatedValue) {
                final String [] allValues = TextUtils.split(strVal, mSeparator);
                if(!FP.empty(allValues)) {
                    for(String v: allValues) {
                        if(value.equals(v)) {
                            return;
                        }
                    }
                }
            }
            // Without filtering, duplicates are kept: adding "b" to "a,b" stores "a,b,b".
            String newStr = strVal + mSeparator + value;
            CacheInfoManager.instance().save(
                    new CacheDataTypes.StrKeyCacheRecord(key, mCacheName, newStr));
        }
    }

    public String[] getValue(String key) {
        if(StringUtils.isNullOrEmpty(key) || !isOpen()) {
            YLog.error(this, "lcy failed to add assoc, for not opened, or key invalid, key %s", key);
            return null;
        }
        String strVal = CacheInfoManager.instance().getValue(key, mCacheName);
        // Parts come back in insertion order; a key with no record gives null.
        return strVal == null ? null : TextUtils.split(strVal, mSeparator);
    }

    /**
     * time-consuming operation, MUST NOT be invoked on main-thread. 
     * @return keys of this value, or null if the cache has no records
     */
    public ArrayList<String> getKeysOf(String value) {
        if(value == null || !isOpen()) {
            YLog.error(this, "lcy failed to add assoc, for not opened, or value invalid, value %s", value);
            return null;
        }
        final String cacheName = mCacheName;
        // cnt bounds the scan; thanks to the break below, a key is added at most once even if its
        // record holds the value twice.
        final int cnt = CacheInfoManager.instance().getSizeOfStrKeyRecords(cacheName);
        if(cnt <= 0) {
            return null;
        }
        ArrayList<String> ret = new ArrayList<String>();
        // slow, but works.
        for(int i = 0; i < cnt; i += 10) {
            final List<CacheDataTypes.StrKeyCacheRecord> recs = CacheInfoManager.instance().getStrKeyRecordsByLimit(cacheName, i, 10);
            boolean done = false;
            if(FP.empty(recs)){
                done = true;
            } else {
                for(CacheDataTypes.StrKeyCacheRecord r: recs) {
                    final String combinedValue = r.value;
                    final String []values = TextUtils.split(combinedValue, mSeparator);
                    for(String v: values) {
                        if(value.equals(v)) {
                            ret.add(r.key);
                            break;
                        }
                    }
                }
            }
            if(done) break;
        }
        return ret;
    }

    /**
     * Clears only string-key records, the only kind this cache writes; memory is untouched.
     */
    @Override
    public void clear() {
        // clear db
        CacheInfoManager.instance().clearStrKeyRecords(mCacheName);
    }
}
