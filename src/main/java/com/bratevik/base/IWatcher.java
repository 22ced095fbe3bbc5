package com.bratevik.base;

/**
 * Receives the events of the login module (and the other modules that report through it).
 */
public interface IWatcher {
    void onEvent(ProtoEvent evt);
}
