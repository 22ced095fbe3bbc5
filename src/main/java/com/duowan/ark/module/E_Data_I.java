package com.duowan.ark.module;

/**
 * The data of a module: its name and the module's path.
 */
public interface E_Data_I {
    String dataName();

    String path();
}
