/*
 * Stand-in for the native-library loader of the outside "androidlib" utility library, which no
 * registry serves. It loads the library through System.loadLibrary when the machine has it; the
 * app's native libraries are not shipped here, so a missing one is logged and load returns false.
 */
package com.yy.androidlib.util.sdk;

import android.content.Context;
import android.util.Log;

public class LibraryLoader {

    public static boolean load(Context context, String name, ClassLoader loader) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.w("LibraryLoader", "no native library " + name + ": " + e.getMessage());
            return false;
        }
    }
}
