package com.duowan.mobile.service;

import android.os.Handler;
import android.os.Looper;

/**
 * A receiver for {@link EventNotifyCenter} whose {@link EventNotifyCenter.MessageHandler}
 * methods run on its looper: the given one, else the creating thread's, else the main looper.
 */
public class CallbackHandler extends Handler {

    public CallbackHandler() {
        this(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public CallbackHandler(Looper looper) {
        super(looper);
    }
}
