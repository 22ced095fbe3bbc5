/*
 * Base for helpers that wrap an object, mAccept, which subclasses act on; it also runs background
 * work on one cached thread pool shared by every Helper.
 */
package com.duowan.biz;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Helper<T> {
    /**
     * Static, so all run calls from every subclass share threads; a cached pool reuses idle
     * threads and creates new ones as needed.
     */
    private static final ExecutorService mThread = Executors.newCachedThreadPool();

    protected T mAccept;

    public Helper(T accept) {
        this.mAccept = accept;
    }

    public static void run(Runnable runnable) {
        mThread.execute(runnable);
    }

    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface Caller {
        Class<?> value();
    }
}
