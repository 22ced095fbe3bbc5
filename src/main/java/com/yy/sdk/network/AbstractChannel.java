package com.yy.sdk.network;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A link to one server address. Each channel gets its own connection id for the logs; its
 * handler hears of connection, errors and packets.
 */
public abstract class AbstractChannel {
    private static final AtomicInteger sConnIds = new AtomicInteger();

    protected InetSocketAddress mSockAddr;
    protected ILinkHandler mLinkHandler;
    protected final int mConnId = sConnIds.incrementAndGet();

    public AbstractChannel(InetSocketAddress sockAddr, ILinkHandler linkHandler) {
        mSockAddr = sockAddr;
        mLinkHandler = linkHandler;
    }

    /** cryptOption: the uri of the key-exchange answer, or 0 for a plain channel. */
    public static AbstractChannel createTCPChannel(InetSocketAddress sockAddr, InetSocketAddress proxy,
            int cryptOption, ILinkHandler handler) {
        return new TCPChannel(sockAddr, proxy, cryptOption, handler);
    }

    public static AbstractChannel createUDPChannel(InetSocketAddress sockAddr, int cryptOption,
            ILinkHandler handler) {
        return new UDPChannel(sockAddr, cryptOption, handler);
    }

    public abstract boolean connect();

    public abstract void close();

    public abstract boolean sendData(ByteBuffer data);
}
