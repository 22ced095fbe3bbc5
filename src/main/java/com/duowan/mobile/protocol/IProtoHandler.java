/*
 * Callback receiving a parsed message from Dispatcher or ProtoDispatcher.
 */
package com.duowan.mobile.protocol;

public interface IProtoHandler {
    void onProto(IProto proto);
}
