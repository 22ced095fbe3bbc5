/*
 * Binds the shared cache DAO to int-keyed records, naming the columns its filters use.
 */
package com.duowan.mobile.contents.db.dao;

import com.duowan.mobile.utils.CacheDataTypes;

public class IntKeyCacheDao extends CacheBaseDao<CacheDataTypes.IntKeyCacheRecord> {

    /**
     * These static names shadow the inherited fields but pass them identical strings.
     */
    private static final String CACHE_NAME = "cacheName";
    private static final String VALUE_NAME = "value";
    private static final String CREATED_TIME_NAME = "createdTimeMinute";
    
    public IntKeyCacheDao() {
        super(CacheDataTypes.IntKeyCacheRecord.class, CACHE_NAME, VALUE_NAME, CREATED_TIME_NAME);
    }

}
