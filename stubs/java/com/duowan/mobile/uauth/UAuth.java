/*
 * Plain stand-in for the sign-in library that turns the login ticket into tokens for other
 * services. It keeps the ticket that login hands it and makes a plain token from it; without a
 * ticket every token is empty, which callers treat as failure.
 */
package com.duowan.mobile.uauth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class UAuth {
    private static String sPassport;
    private static byte[] sTicket;
    private static long sServerOffsetSecs;

    private UAuth() {
    }

    public static synchronized void setTicket(String passport, String password, byte[] ticket) {
        sPassport = passport;
        sTicket = ticket == null ? null : ticket.clone();
    }

    /** Server time in UTC seconds, kept as an offset from this clock. */
    public static synchronized void synServerTime(int serverUtcSecs) {
        sServerOffsetSecs = serverUtcSecs - System.currentTimeMillis() / 1000;
    }

    private static synchronized String token(String appId, String data) {
        if (sTicket == null || sTicket.length == 0) {
            return "";
        }
        long now = System.currentTimeMillis() / 1000 + sServerOffsetSecs;
        String text = appId + ":" + sPassport + ":" + now + ":" + Base64.getEncoder().encodeToString(sTicket)
                + (data == null ? "" : ":" + data);
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] getTokenB(String appId) {
        return token(appId, null).getBytes(StandardCharsets.UTF_8);
    }

    public static String getWebToken() {
        return token("web", null);
    }

    public static String getToken2(String appId, String data) {
        return token(appId, data);
    }
}
