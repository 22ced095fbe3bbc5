/*
 * Declares native encoders and decoders for the connection layer. The to* methods return encoded
 * request bytes, the parse methods turn received bytes into parser result objects, and initLogPath
 * hands a path to the native side. Two Java wrappers unwrap ConnectProtoParser enums through
 * value() before calling their int overloads.
 */
package com.duowan.mobile.parser;

public class ConnectProtoNative {
    /**
     * Declared to return Object, so callers must cast it or test it with instanceof before using
     * the result.
     */
    public static native Object parsePCSProto(byte[] data);

    public static native ConnectProtoParser.ImAppBaseInfo parseImAppBaseInfo(byte[] data);

    public static native ConnectProtoParser.YYConnectProto nativeParse(byte[] byteArray);

    public static native byte[] toExchangeKeyReq(byte[] client_public_key, byte[] client_rc4_key);

    public static native byte[] toHeartBeatReq();

    public static native byte[] toHeartBeatAck(byte[] response);

    public static native byte[] toTransmitDataSend(int to_uid, byte[] data, int size);

    public static native byte[] toPCSExchangeKey(byte[] client_public_key, byte[] client_rc4_key);

    public static native byte[] toGetTicketReq(int appid, int imid);

    public static native byte[] toAntiResponse(byte[] response);

    public static native byte[] toUploadStatistics(ConnectProtoParser.StatisticsPack pack);

    public static native void initLogPath(String path);

    public static byte[] toUpdatePushIdEvent(String pushId, ConnectProtoParser.PushIdType pushIdType) {
        return toUpdatePushIdEvent(pushId, pushIdType.value());
    }

    static public native byte[] toUpdatePushIdEvent(String pushId, int pushIdType);

    /**
     * A null pushType throws NullPointerException at value() before the native call.
     */
    static public byte[] toUpdateIgnorePushReq(ConnectProtoParser.PushType pushType, boolean ignore) {
        return toUpdateIgnorePushReq(pushType.value(), ignore);
    }

    public static native byte[] toUpdateIgnorePushReq(int pushType, boolean ignore);
}
