/*
 * Stand-in for the native SDK core library and the servers behind it, which can't be had here:
 * a Robolectric shadow of com.yy.sdk.Core's native methods (registered in robolectric.properties).
 * Each request is answered by NativeCore, which keeps the sessions, accounts, channels and
 * messages in memory.
 */
package com.yy.nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.yy.sdk.Core")
public class ShadowCore {

    /** Each start of the core is a new session of a new world. */
    @Implementation
    protected static void initNative(byte[] data) {
        NativeCore.reset();
        NativeCore.get().init(data);
    }

    @Implementation
    protected static byte[] callNative(int op, byte[] data) {
        return NativeCore.get().call(op, data);
    }
}
