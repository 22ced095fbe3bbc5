package com.yy.sdk.proto;

/** A packet that can't be read: too short, or a length or count out of range. */
public class InvalidProtocolData extends Exception {
    private static final long serialVersionUID = 1L;

    public final int code;

    public InvalidProtocolData(int code) {
        super("invalid protocol data, code " + code);
        this.code = code;
    }

    public InvalidProtocolData(Throwable cause) {
        super(cause);
        this.code = 0;
    }
}
