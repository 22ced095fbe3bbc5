/*
 * Three public numbers printed as major.minor.build; for example, 1, 2 and 30 give "1.2.30".
 */
package com.duowan.ark.util;

/**
 * A version as major.minor.build.
 */
public class Ver {
    public int mMajor;
    public int mMinor;
    public int mBuild;

    @Override
    public String toString() {
        return mMajor + "." + mMinor + "." + mBuild;
    }
}
