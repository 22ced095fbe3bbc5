/*
 * Reports whether the local user has manager rights.
 */
package com.duowan.mobile.model.channel;

public interface RoleChecker {
    boolean isManager();
}
