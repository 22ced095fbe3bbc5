package com.duowan.ark.module;

/**
 * Data a module keeps under a name (see Module.addData).
 */
public class ModuleData {
    protected String mName = null;

    public String name() {
        return mName;
    }
}
