package com.duowan.ark.event;

/**
 * Something that slots connect to; the slots' methods take getParameterTypes().
 */
public interface Signal {
    Class<?>[] getParameterTypes();

    void connect(Slot slot);

    void disconnect(Slot slot);
}
