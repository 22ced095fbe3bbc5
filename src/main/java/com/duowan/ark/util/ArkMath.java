/*
 * Returns the smallest or largest of any number of floats by scanning them in one pass. An empty
 * argument list returns 0.
 */
package com.duowan.ark.util;

public class ArkMath {

    public static float min(float... xs ) {
        int nx = xs.length;
        // For example, min() gives 0 and min(3, -2) gives -2.
        if ( nx == 0 ){
            return 0;
        }

        float mx = xs[0];
        for (int i = 1; i < nx; i++) {
            mx = Math.min(xs[i],mx);
        }
        return mx;
    }

    public static  float max(float... xs) {
        int nx = xs.length;
        if ( nx == 0 ) {
            return 0;
        }

        float mx = xs[0];
        for( int i = 1; i < nx; i++ ) {
            mx = Math.max(xs[i], mx);
        }
        return mx;
    }
}
