/*
 * Reflection and time helpers shared by the object caches: choosing fields for JSON storage,
 * finding a reference in an array, and reading a minute clock.
 */
package com.duowan.mobile.utils.assoccache;

import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public class CacheHelpers {
    /*
     * Collects the public, non-final fields of a supported type.
     * The class must have an accessible constructor with no arguments to be rebuilt from the cache.
     */
    public static <T> Field[] extractSeriaFields(Class<T> clazz) {
        // getFields returns public fields, inherited ones included, in no fixed order; the test
        // below drops only final ones, so static fields pass.
        Field [] fields = clazz.getFields();
        Field [] seriaFields = null;
        ArrayList<Field> fieldsList = new ArrayList<Field>();
        for(Field f: fields) {
            final int modifier = f.getModifiers();
            if((modifier & Modifier.PUBLIC) != 0 && (modifier & Modifier.FINAL) == 0) {
                Class<?> fieldClazz = f.getType();
                // simple implementation. careless with speed and memory..
                if(fieldClazz.equals(int.class) || fieldClazz.equals(String.class)
                        || fieldClazz.equals(long.class) || fieldClazz.equals(byte[].class)
                        || fieldClazz.equals(float.class) || fieldClazz.equals(boolean.class)){
                    fieldsList.add(f);
                } else {
                    YLog.verbose(CacheHelpers.class, "lcy %s type not supported, ignored.", fieldClazz);
                }
            }
        }
        // Returns null rather than an empty array when no field qualifies; the object caches then
        // neither write nor rebuild objects.
        if(!fieldsList.isEmpty()) {
            seriaFields = new Field[fieldsList.size()];
            int i = 0;
            for(Field f: fieldsList) {
                seriaFields[i++] = f;
            }
        }
        return seriaFields;
    }
    
    public static <T> boolean containsRef(T []array, T e) {
        if(!FP.empty(array)) {
            for(T ele: array) {
                // Compares by identity, not equals; a null or empty array yields false.
                if(ele == e) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static int currentMinute() {
        // Whole minutes since the epoch, truncated: 125000 ms gives 125 s, then 2 min.
        long l = System.currentTimeMillis();
        l /= 1000; // seconds;
        l /= 60; // minutes.
        return (int)l;
    }
}
