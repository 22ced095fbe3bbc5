package com.yy.sdk.callback;

/**
 * Entertainment-service events (flowers), delivered through NotificationCenter.
 */
public interface EntCallback {

    interface Flower {
        void onFlowerInfoUpdate();
    }
}
