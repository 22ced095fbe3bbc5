package com.lorlator.mobile.video.network;

import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;

/**
 * A channel (or timer) driven by NIORunner's loop.
 */
public interface NIORunnable {
    InetSocketAddress address();

    /** The channel that NIORunner registers with its selector. */
    SelectableChannel channel();

    /** Blocking channels are not registered with the selector. */
    boolean isBlocking();

    void onRead();

    /** Called on each loop; returns the select timeout in ms. */
    int onInterval();
}
