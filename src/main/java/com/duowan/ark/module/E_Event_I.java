package com.duowan.ark.module;

/**
 * An event of a module: the path of the module that sends it. Events are enum constants, and
 * their handlers receive the ordinal.
 */
public interface E_Event_I {
    String epath();

    int ordinal();
}
