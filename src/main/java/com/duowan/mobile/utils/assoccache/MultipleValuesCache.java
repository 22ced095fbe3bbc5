/*
 * Multi-value cache that keeps duplicate values on add, stored under the name plus _Str_MulStr.
 */
package com.duowan.mobile.utils.assoccache;

public class MultipleValuesCache extends CombinableValuesCache {
    MultipleValuesCache(String cacheName, String separator) {
        super(cacheName + AssocCacheCreator.MULTIPLE_VALUES_ASSOC_CACHE_SUFFIX, separator, false);
    }
}
