package com.duowan.ark.module;

/**
 * A method that ModuleCenter.callInterface calls: its name, parameter types and the path of the
 * module that has it, with preset arguments used when a call gives none.
 */
public interface E_Interface_I {
    String iname();

    String ipath();

    Class<?>[] iparamTypes();

    Object[] iArgs();
}
