package com.duowan.mobile.utils;

import android.util.SparseIntArray;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {
    /** A mainland mobile number: eleven digits beginning with 1. */
    private static final Pattern MOBILE = Pattern.compile("1\\d{10}");
    /** A passport of a mobile account: the number, optionally with a suffix after '@' or '_'. */
    private static final Pattern MOBILE_NAME = Pattern.compile("(?:\\+?86)?(1\\d{10})(?:[@_].*)?");
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern SHA1_HEX = Pattern.compile("[0-9a-fA-F]{40}");

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isAllWhitespaces(String s) {
        return s != null && s.trim().length() == 0;
    }

    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equal(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    /** "k=v" pairs in key order, with sep between them. */
    public static String join(String sep, SparseIntArray xs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; xs != null && i < xs.size(); i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(xs.keyAt(i)).append('=').append(xs.valueAt(i));
        }
        return sb.toString();
    }

    /** A dotted IPv4 address such as "10.0.0.1". */
    public static boolean isIpv4Addr(String s) {
        return s != null && IPV4.matcher(s).matches();
    }

    public static boolean isValidMobileNumber(String s) {
        return s != null && MOBILE.matcher(s).matches();
    }

    public static boolean isNameMatchMobilePattern(String name) {
        return name != null && MOBILE_NAME.matcher(name).matches();
    }

    /** The mobile number of a mobile passport, else null. */
    public static String getMobileFromName(String name) {
        if (name == null) {
            return null;
        }
        Matcher m = MOBILE_NAME.matcher(name);
        return m.matches() ? m.group(1) : null;
    }

    /**
     * The SHA-1 of the password as 40 lower-case hex digits; a password that is such a hash
     * already, and null, are returned as they are.
     */
    public static String getHashIfPassIsPlainText(String pass) {
        if (pass == null || SHA1_HEX.matcher(pass).matches()) {
            return pass;
        }
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(pass.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(40);
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
