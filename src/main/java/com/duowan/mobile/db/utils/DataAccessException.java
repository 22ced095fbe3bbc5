/*
 * Unchecked base of the data-access errors, so callers need not declare it.
 */
package com.duowan.mobile.db.utils;

public class DataAccessException extends RuntimeException {
    public DataAccessException(String msg) {
        super(msg);
    }
}
