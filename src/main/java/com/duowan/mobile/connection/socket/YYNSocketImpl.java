package com.duowan.mobile.connection.socket;

/** JNI bridge to a native TCP socket, addressed by its descriptor. */
public class YYNSocketImpl {
    public static native int create();

    /** 0 when connected. */
    public static native int connect(int fd, String addr, int port, int timeout);

    public static native void close(int fd);

    public static native int write(int fd, byte[] data, int pos, int len);

    public static native int read(int fd, byte[] buffer, int pos, int len);

    public static native void setSoTimeout(int fd, int timeout);

    public static native void shutdownInput(int fd);

    public static native void shutdownOutput(int fd);
}
