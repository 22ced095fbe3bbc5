package com.duowan.mobile.db.utils;

/** A query gave another number of rows than expected. */
public class IncorrectResultSizeDataAccessException extends DataAccessException {
    private final int mExpectedSize;
    private final int mActualSize;

    public IncorrectResultSizeDataAccessException(int expectedSize, int actualSize) {
        super("Incorrect result size: expected " + expectedSize + ", actual " + actualSize);
        mExpectedSize = expectedSize;
        mActualSize = actualSize;
    }

    public int getExpectedSize() {
        return mExpectedSize;
    }

    public int getActualSize() {
        return mActualSize;
    }
}
