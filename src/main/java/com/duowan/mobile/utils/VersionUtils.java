/*
 * Holds a local version string and compares others against it with a caller-supplied comparator,
 * whose sign convention decides the result.
 */
package com.duowan.mobile.utils;

public class VersionUtils {
    protected String mLocalVersion = "";

    public VersionUtils(String ver) {
        mLocalVersion = ver;
    }

    public int compareWithLocal(String otherVer, VerComparator comparator) {
        return comparator.compare(mLocalVersion, otherVer);
    }

    public static interface VerComparator {
        int compare(String localVer, String otherVer);
    }
}
