package com.bratevik.base;

/**
 * Receives the events of the session module.
 */
public interface ISessWatcher {
    void onEvent(ProtoEvent evt);
}
