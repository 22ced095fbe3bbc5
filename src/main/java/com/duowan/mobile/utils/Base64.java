package com.duowan.mobile.utils;

import java.io.IOException;
import java.io.OutputStream;

/** Standard Base64 (RFC 4648), without line breaks when encoding; line breaks are skipped when decoding. */
public final class Base64 {
    private Base64() {
    }

    public static String encodeToString(byte[] data) {
        return data == null ? null : java.util.Base64.getEncoder().encodeToString(data);
    }

    /** Decodes the Base64 text and writes the bytes to out. */
    public static void decode(byte[] text, OutputStream out) throws IOException {
        out.write(java.util.Base64.getMimeDecoder().decode(text));
    }
}
