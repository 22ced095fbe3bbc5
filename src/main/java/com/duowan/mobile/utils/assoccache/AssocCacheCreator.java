/*
 * Factory for the association caches of this package; each method hands the caller's name to the
 * matching package-private constructor. The shown cache constructors append one of the suffixes
 * below to that name. Caches of different kinds built from one base name, such as "user", are
 * therefore stored under distinct names like "user_IntStr" and "user_IntObj".
 */
package com.duowan.mobile.utils.assoccache;

public class AssocCacheCreator {
    public static final String INT_ASSOC_CACHE_SUFFIX = "_IntStr";
    public static final String STR_ASSOC_SUFFIX = "_StrStr";
    public static final String MULTIPLE_VALUES_ASSOC_CACHE_SUFFIX = "_Str_MulStr";
    public static final String MULTIPLE_UNIQUE_VALUES_CACHE_SUFFIX = "_Str_MulUniqueStr";
    public static final String INT_TO_OBJ_ASSOC_CACHE_SUFFIX = "_IntObj";
    public static final String INT_TO_OBJ_ARRAY_ASSOC_CACHE_SUFFIX = "_IntObjArray";

    public static IntAssocCache createIntStrCache(String cacheName) {
        return new IntAssocCache(cacheName);
    }

    public static StrAssocCache createStrStrCache(String cacheName) {
        return new StrAssocCache(cacheName);
    }

    public static MultipleValuesCache createMultipleValuesCache(String cacheName, String valueSeparator) {
        return new MultipleValuesCache(cacheName, valueSeparator);
    }

    public static MultipleUniqueValuesCache createMultipleUniqueValuesCache(String cacheName, String valueSeparator) {
        return new MultipleUniqueValuesCache(cacheName, valueSeparator);
    }

    /**
     * clazz needs a public no-argument constructor and public non-final fields of supported types,
     * or objects can be neither stored nor rebuilt.
     */
    public static <T extends CachableObject> IntToObjCache<T> createIntToObjectCache(String cacheName, Class<T> clazz) {
        return new IntToObjCache<T>(clazz, cacheName);
    }

    public static <T extends CachableObject> IntToObjsArrayCache<T> createIntToObjArrayCache(String cacheName, Class<T> clazz) {
        return new IntToObjsArrayCache<T>(clazz, cacheName);
    }
}
