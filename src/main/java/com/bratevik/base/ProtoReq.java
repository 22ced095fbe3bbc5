package com.bratevik.base;

/**
 * A request to the native protocol layer: the module it goes to, its type there, and the bytes
 * marshall pushes. A request that names no type answers -1, which the sender rejects.
 */
public class ProtoReq extends Marshallable {
    public int modType() {
        return -1;
    }

    public int reqType() {
        return -1;
    }
}
