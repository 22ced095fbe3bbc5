package com.duowan.mobile.db.utils;

/** A query expected rows and gave none. */
public class EmptyResultDataAccessException extends IncorrectResultSizeDataAccessException {
    public EmptyResultDataAccessException(int expectedSize) {
        super(expectedSize, 0);
    }
}
