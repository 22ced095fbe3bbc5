package com.duowan.ark.def;

import com.duowan.ark.module.E_Event_I;
import com.duowan.ark.module.ModuleCenter;

/**
 * Events of the root module: start, stop, and the periodic update.
 */
public enum E_Event implements E_Event_I {
    E_ModuleStart,
    E_ModuleStop,
    E_ModuleUpdate;

    @Override
    public String epath() {
        return ModuleCenter.ROOT;
    }
}
