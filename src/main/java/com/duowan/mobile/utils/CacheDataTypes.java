/*
 * Row types for storing cache entries in a database through the DBTable and DBColumn annotations,
 * one for int keys and one for string keys. Each row pairs a key with the name of its cache, and
 * both columns are marked primary, so one key can appear once per cache name. The value is stored
 * as a string, together with the creation minute stamped when the row object is built.
 */
package com.duowan.mobile.utils;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;
import com.duowan.mobile.utils.assoccache.CacheHelpers;

public class CacheDataTypes {
    /**
     * Delegates to CacheHelpers so that both record types use the same time source.
     */
    static public int currentMinute() {
        return CacheHelpers.currentMinute();
    }

    @DBTable
    static public class IntKeyCacheRecord {
        /**
         * Both key and cacheName are not-null primary columns with the same indexType.
         */
        @DBColumn(isNotNull = true, isPrimary = true, indexType = {1})
        public int key;
        
        @DBColumn(isNotNull = true, isPrimary = true, indexType = {1})
        public String cacheName;
        @DBColumn(isNotNull = false, isPrimary = false, indexType = {})
        public String value;
        @DBColumn(isNotNull = false, isPrimary = false, indexType = {})
        public int createdTimeMinute;
        
        /**
         * Even the empty constructor stamps the current minute. It leaves key 0 and cacheName and
         * value null.
         */
        public IntKeyCacheRecord() {
            this(0, null, null);
        }
        
        public IntKeyCacheRecord(int key, String cacheName) {
            this(key, cacheName, null);
        }
        
        public IntKeyCacheRecord(int key, String cacheName, String valueString) {
            this.key = key;
            this.cacheName = cacheName;
            this.value = valueString;
            this.createdTimeMinute = CacheDataTypes.currentMinute();
        }
    }

    /**
     * Same layout as IntKeyCacheRecord, but with a String key.
     */
    @DBTable
    static public class StrKeyCacheRecord {
        @DBColumn(isNotNull = true, isPrimary = true, indexType = {1})
        public String key;
        
        @DBColumn(isNotNull = true, isPrimary = true, indexType = {1})
        public String cacheName;
        @DBColumn(isNotNull = false, isPrimary = false, indexType = {})
        public String value;
        @DBColumn(isNotNull = false, isPrimary = false, indexType = {})
        public int createdTimeMinute;
        
        /**
         * Stamps the current minute and leaves key, cacheName and value null.
         */
        public StrKeyCacheRecord() {
            this(null, null, null);
        }
        
        public StrKeyCacheRecord(String keyString, String cacheName) {
            this(keyString, cacheName, null);
        }
        
        public StrKeyCacheRecord(String keyString, String cacheName, String valueString) {
            this.key = keyString;
            this.cacheName = cacheName;
            this.value = valueString;
            this.createdTimeMinute = CacheDataTypes.currentMinute();
        }
        
        /**
         * Leaves out createdTimeMinute.
         */
        @Override
        public String toString() {
            return new StringBuilder().append("Key : ").append(this.key).append(", CacheName : ").append(this.cacheName)
                .append(", value : ").append(this.value).toString();
        }
    }
}
