package com.duowan.ark.bind;

/**
 * A setter that a binding calls: its name and parameter types.
 */
public interface E_Property_I {
    String method();

    Class<?>[] paramTypes();
}
