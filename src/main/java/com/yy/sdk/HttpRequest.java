package com.yy.sdk;

/**
 * Static front for the native core's HTTP service. The app only starts it.
 */
public class HttpRequest {

    public native static void init();
}
