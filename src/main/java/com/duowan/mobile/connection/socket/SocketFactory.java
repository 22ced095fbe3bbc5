/*
 * Maps a SocketType to a new socket from the ProtobufSocketBase family, building a new instance on
 * each call.
 */
package com.duowan.mobile.connection.socket;

public class SocketFactory {
    public static ISocket createSocket(SocketType type) {
        ProtobufSocketBase socket = null;
        
        switch (type) {
        case Nio:
            socket = new ProtobufNioSocket();
            break;
            
        case Java:
            socket = new ProtobufSocket();
            break;
        case Native:
            socket = new ProtobufNativeSocket();
            break;
            
        // Any other type yields null, so callers must check the result.
        default:
            break;
        }
        
        return socket;
    }
}
