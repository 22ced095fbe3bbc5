/*
 * Database helper for a cache database at schema version 1, with tables for two record classes,
 * one keyed by int and one by string.
 */
package com.duowan.mobile.contents.db.helper;

import com.duowan.mobile.db.utils.ObjectDBHelper;
import com.duowan.mobile.utils.CacheDataTypes;

public class CacheDBHelper extends ObjectDBHelper {
    private static final int DATABASE_VERSION = 1;//数据库版本

    public CacheDBHelper(String dbName) {
        super(dbName, DATABASE_VERSION);

        setObjectTableClass(CacheDataTypes.IntKeyCacheRecord.class, CacheDataTypes.StrKeyCacheRecord.class);
    }
}
