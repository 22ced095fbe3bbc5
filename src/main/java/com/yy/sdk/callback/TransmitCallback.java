package com.yy.sdk.callback;

/**
 * Events of the transmit (pass-through data) service. The app registers the type and listens to
 * none of them.
 */
public interface TransmitCallback {
}
