package com.yy.sdk.network;

import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;

/**
 * Common interface of channels driven by NIO events.
 */
public interface NIORunnable {
    public final static int MAX_PKT_SIZE = 10250;

    public InetSocketAddress address();

    /**
     * @return Channel which will return the data. Also be monitored.
     */
    public SelectableChannel channel();

    /**
     * Do something when read event comes.
     */
    public void onRead();

    /**
     * Called when some error occurs in the channel.
     */
    public void onError();

    public boolean onConnected();
}
