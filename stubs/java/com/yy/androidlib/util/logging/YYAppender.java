/*
 * Stand-in for the log appender of the outside "androidlib" utility library, which no registry
 * serves. Logger hands each formatted line to the appender given to Logger.init; this one writes
 * to the Android log.
 */
package com.yy.androidlib.util.logging;

import android.util.Log;

public class YYAppender {

    public void append(int level, String tag, String message) {
        Log.println(level, tag, message);
    }
}
