package com.yy.sdk;

/**
 * Static front for the native transmit (pass-through data) service. The app only starts it.
 */
public class TransmitModel {

    public native static void init();
}
