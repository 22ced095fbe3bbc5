/*
 * Streams a file through an MD5 MessageDigest in 8 KB chunks, so a large file is never held in
 * memory whole, then prints the digest as hex. A read failure is logged and gives null, while a
 * missing MD5 algorithm is treated as impossible.
 */
package com.duowan.mobile.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5 {
    private Md5() {
    }

    /** The MD5 of the file's content as 32 lower-case hex digits; null when it can't be read. */
    public static String fileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder(32);
            for (byte b : md.digest()) {
                // b & 0xff turns the signed byte into 0–255 so %02x prints exactly two digits; the
                // byte -1 prints as "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException e) {
            YLog.error("Md5", "fileMd5 %s: %s", path, e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
