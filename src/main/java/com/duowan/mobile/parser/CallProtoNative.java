package com.duowan.mobile.parser;

/** JNI bridge: decodes call (1-on-1 session) packets. */
public class CallProtoNative {
    public static native CallProtoParser.YYCallProto nativeParse(byte[] data);
}
