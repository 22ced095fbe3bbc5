/*
 * Declares the permission name string as a constant in the nested permission class.
 */
package com.duowan.ark;

public final class Manifest {
    public final static class permission {
        public static final String MESSAGE = "org.agoo.android.permission.MESSAGE";
    };
}
