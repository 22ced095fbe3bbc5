/*
 * Stand-in for the string helpers of the outside "androidlib" utility library, which no registry
 * serves.
 */
package com.yy.androidlib.util.apache;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }
}
