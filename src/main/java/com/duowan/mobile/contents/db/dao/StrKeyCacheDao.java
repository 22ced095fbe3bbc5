/*
 * Binds the shared cache DAO to string-keyed records, naming the columns its filters use.
 */
package com.duowan.mobile.contents.db.dao;

import com.duowan.mobile.utils.CacheDataTypes;

public class StrKeyCacheDao extends CacheBaseDao<CacheDataTypes.StrKeyCacheRecord> {

    /**
     * These static names shadow the inherited fields but pass them identical strings.
     */
    private static final String CACHE_NAME = "cacheName";
    private static final String VALUE_NAME = "value";
    private static final String CREATED_TIME_NAME = "createdTimeMinute";

    public StrKeyCacheDao() {
        super(CacheDataTypes.StrKeyCacheRecord.class, CACHE_NAME, VALUE_NAME, CREATED_TIME_NAME);
    }

}
