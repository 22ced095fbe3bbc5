package com.duowan.mobile.connection.socket;

/** How the data channel's socket is made: see SocketFactory. */
public enum SocketType {
    Nio, Java, Native
}
