package com.duowan.ark.util;

public class Algorithms {

    /**
     * The MD5 of the bytes in lower-case hex.
     */
    public static String md5(byte[] data) {
        return Utils.digest("MD5", data);
    }
}
