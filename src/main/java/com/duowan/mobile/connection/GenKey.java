package com.duowan.mobile.connection;

/** JNI bridge: answers the server's heart-beat challenge. */
public class GenKey {
    public static native byte[] generateKey(byte[] challenge);
}
