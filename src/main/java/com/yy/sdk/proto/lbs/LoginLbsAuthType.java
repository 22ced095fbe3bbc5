/*
 * Maps login auth types to and from the int codes used on the wire. intValue gives the code, and
 * fromInt looks the constant up in a table filled once when the enum class initialises.
 */
package com.yy.sdk.proto.lbs;

import android.util.SparseArray;

public enum LoginLbsAuthType {
    YYUID_MAPPING(0),
    OAUTH(1),
    PASSWD(2),
    COOKIE(3),
    NAME_MAPPING(4);
    
    private static final SparseArray<LoginLbsAuthType> intToTypeMap;
    private final int value;

    private LoginLbsAuthType(int value) {
        this.value = value;
    }

    public int intValue() {
        return this.value;
    }

    public static LoginLbsAuthType fromInt(int value) {
        LoginLbsAuthType type = (LoginLbsAuthType) intToTypeMap.get(value);
        if (type != null) {
            return type;
        }
        // A code with no table entry, for example 7, raises IllegalArgumentException instead of
        // returning null.
        throw new IllegalArgumentException("unknown LoginResCode with value " + value);
    }

    static {
        intToTypeMap = new SparseArray<>();
        for (LoginLbsAuthType type : values()) {
            intToTypeMap.put(type.value, type);
        }
    }
}
