/*
 * Tests whether a class directly declares a given interface, with shortcuts for Serializable and
 * Parcelable.
 */
package com.duowan.mobile.utils;

import android.os.Parcelable;

import java.io.Serializable;

public class ReflectionUtils {

    public static boolean
    implementsInterface(Class<?> clazz, Class<?> aInterface) {
        AssertUtil.assertNotNull(clazz);
        AssertUtil.assertNotNull(aInterface);

        // getInterfaces lists only directly declared interfaces, so a subclass of a Serializable
        // class, or a class implementing a subinterface of it, yields false.
        Class<?> [] itfs = clazz.getInterfaces();
        if(itfs.length == 0){
            return false;
        }else{
            for(Class<?> e : itfs){
               if(e.equals(aInterface)){
                   return true;
               }
            }
            return false;
        }
    }

    public static boolean implementsSerializable(Class<?> clazz){
        return implementsInterface(clazz, Serializable.class);
    }

    public static boolean implementsParcelable(Class<?> clazz){
        return implementsInterface(clazz, Parcelable.class);
    }
}
