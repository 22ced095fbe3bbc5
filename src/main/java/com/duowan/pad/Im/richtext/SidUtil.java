/*
 * Parses a long, yielding FORMAT_ERROR (0) for null or malformed text, so a real 0 also reads as
 * an error.
 */
package com.duowan.pad.Im.richtext;

public class SidUtil {

    public static final int FORMAT_ERROR = 0;

    public static long parseSid(String str) {
        long sid = FORMAT_ERROR;
        try {
            sid = Long.parseLong(str);
        } catch (NumberFormatException e) {
        }
        return sid;
    }
}
