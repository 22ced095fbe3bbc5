/*
 * Names the root module's interfaces for ModuleCenter.callInterface. Each constant gives a method
 * name on the module at ModuleCenter.ROOT.
 */
package com.duowan.ark.def;

import com.duowan.ark.module.E_Interface_I;
import com.duowan.ark.module.ModuleCenter;

/**
 * Interfaces of the root module.
 */
public enum E_Interface implements E_Interface_I {
    E_start("start");

    private final String mName;

    E_Interface(String name) {
        mName = name;
    }

    @Override
    public String iname() {
        return mName;
    }

    @Override
    public String ipath() {
        return ModuleCenter.ROOT;
    }

    @Override
    public Class<?>[] iparamTypes() {
        return null;
    }

    /**
     * With null preset arguments, callInterface passes on whatever arguments the caller gives.
     */
    @Override
    public Object[] iArgs() {
        return null;
    }
}
