package com.duowan.pad;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Generated permission name constant; do not edit by hand.
     */
    public static final class permission {
        public static final String MESSAGE = "org.agoo.android.permission.MESSAGE";
    }
}
