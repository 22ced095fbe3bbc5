/*
 * Caches string values by string key in memory, with the database behind it, under a cache name
 * made of the type plus the string suffix. Reads check the in-memory map first and fall back to
 * the database. Writes update both only when the value changes. Reverse lookup by value always
 * queries the database.
 */
package com.duowan.mobile.utils.assoccache;

import com.duowan.mobile.contents.db.CacheInfoManager;
import com.duowan.mobile.utils.CacheDataTypes;
import com.duowan.mobile.utils.FP;

import java.util.List;

public class StrAssocCache extends AssocCacheTemplate<String, String> {
	StrAssocCache(String type){
		super(type + AssocCacheCreator.STR_ASSOC_SUFFIX);
	}

	public String getValue(String key) {
		String memVal = mObjects.get(key);
		if(memVal == null){
			CacheDataTypes.StrKeyCacheRecord raw = loadFromDb(key);
			memVal = raw == null ? null : raw.value;
		}
		return memVal;
	}

	/**
	 * Returns null, not an empty array, for a null value or when no record matches.
	 */
	public String[] findKeyOf(String value) {
		String[] ret = null;
		if(value != null){
			List<CacheDataTypes.StrKeyCacheRecord> result = CacheInfoManager.instance().getStrKeyRecords(mCacheName, value);
			if(!FP.empty(result)){
				int n = result.size();
				ret = new String[n];
				for(int i = 0; i < n; i++){
					ret[i] = result.get(i).key;
				}
			}
		}
		return ret;
	}

	/**
	 * A null value is ignored, and an equal cached value skips the database write.
	 */
	public void putValue(String key, String value) {
		if(value == null){
			return;
		}
		String cached = mObjects.get(key);
		if(cached == null || !value.equals(cached)){
			mObjects.put(key, value);
			saveToDb(key, value);
		}
	}

	private void saveToDb(String key, String obj) {
		CacheInfoManager.instance().save(new CacheDataTypes.StrKeyCacheRecord(key, mCacheName, String.valueOf(obj)));
	}

	private CacheDataTypes.StrKeyCacheRecord loadFromDb(String key) {
		return CacheInfoManager.instance().get(key, mCacheName);
	}
}
