package com.yy.sdk.util;

/**
 * The client version flag sent to the servers and peers: the protocol version in the top byte,
 * the client's network type (CLIENT_NET_*) in the lowest four bits.
 */
public class ClientVerUtil {
    public static final int PROTO_VER = 3;

    public static final int CLIENT_NET_UNKNOWN = 0;
    public static final int CLIENT_NET_WIFI = 1;
    public static final int CLIENT_NET_2G = 2;
    public static final int CLIENT_NET_3G = 3;
    public static final int CLIENT_NET_4G = 4;

    /** Utils.NET_* to CLIENT_NET_*. */
    public static int utilNetTypeToClientNetType(int utilNetType) {
        switch (utilNetType) {
            case Utils.NET_WIFI:
                return CLIENT_NET_WIFI;
            case Utils.NET_2G:
                return CLIENT_NET_2G;
            case Utils.NET_3G:
                return CLIENT_NET_3G;
            case Utils.NET_4G:
                return CLIENT_NET_4G;
            default:
                return CLIENT_NET_UNKNOWN;
        }
    }

    public static int composeClientVer(int clientNetType) {
        return (PROTO_VER << 24) | (clientNetType & 0xf);
    }
}
