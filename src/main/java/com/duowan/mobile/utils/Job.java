package com.duowan.mobile.utils;

/** A piece of work that can be called off before or while it runs. */
public abstract class Job implements Runnable {
    public abstract void cancel();

    public abstract boolean isCancelled();
}
