package com.duowan.biz;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String MESSAGE = "org.agoo.android.permission.MESSAGE";
    }
}
