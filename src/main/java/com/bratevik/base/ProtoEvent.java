package com.bratevik.base;

/**
 * An event the native protocol layer raises: a module type (0 login, 1 session, 3 report, 4
 * service), an event type within it, and fields popped from the event's bytes.
 */
public abstract class ProtoEvent extends Marshallable {
    public abstract int modType();

    public abstract int eventType();
}
