/*
 * Multi-value cache that skips values already present on add, stored under the name plus
 * _Str_MulUniqueStr.
 */
package com.duowan.mobile.utils.assoccache;

public class MultipleUniqueValuesCache extends CombinableValuesCache {
    MultipleUniqueValuesCache(String cacheName, String separator) {
        super(cacheName + AssocCacheCreator.MULTIPLE_UNIQUE_VALUES_CACHE_SUFFIX, separator, true);
    }
}
