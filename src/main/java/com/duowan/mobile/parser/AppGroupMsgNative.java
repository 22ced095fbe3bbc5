package com.duowan.mobile.parser;

/** JNI bridge: decodes the body of a transmitted IM group message. */
public class AppGroupMsgNative {
    public static native Object parse(byte[] data);
}
