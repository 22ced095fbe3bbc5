package com.duowan.mobile.utils.assoccache;

/**
 * Marker for objects whose public fields can be stored in a cache.
 */
public interface CachableObject {
}
