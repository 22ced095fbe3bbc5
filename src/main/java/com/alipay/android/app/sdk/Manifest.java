/*
 * Holds one permission name string constant, exposed as a nested field.
 */
package com.alipay.android.app.sdk;

public final class Manifest {
    public static final class permission {
        public static final String MESSAGE = "org.agoo.android.permission.MESSAGE";
    }
}
