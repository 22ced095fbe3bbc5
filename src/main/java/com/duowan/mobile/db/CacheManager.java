/*
 * Declares an empty public class with no fields or methods.
 */
package com.duowan.mobile.db;

public class CacheManager {

   
}
