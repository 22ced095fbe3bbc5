package com.duowan.mobile.parser;

/** JNI bridge: decodes VoIP signalling packets. */
public class VoipProtoNative {
    public static native VoipProtoParser.YYVoipProto nativeParse(byte[] data);
}
