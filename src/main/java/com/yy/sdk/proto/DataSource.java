package com.yy.sdk.proto;

import java.nio.ByteBuffer;

/** A link that sends packets and hands the answers to the handlers registered by uri. */
public interface DataSource {
    boolean isConnected();

    boolean send(ByteBuffer data);

    /** Sends, and sends again until a packet of resUri comes back or the tries run out. */
    boolean ensureSend(ByteBuffer data, int resUri);

    void regUriHandler(int uri, UriDataHandler h);

    void unregUriHandler(int uri, UriDataHandler h);

    void regWrapUriHandler(int uri, WrapUriDataHandler h);

    void unregWrapUriHandler(int uri, WrapUriDataHandler h);
}
