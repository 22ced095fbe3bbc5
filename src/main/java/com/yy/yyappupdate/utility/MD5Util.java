/*
 * MD5 helpers returning lowercase hex. Both catch every exception and return an empty string, so
 * callers comparing digests see a mismatch instead of an error.
 */
package com.yy.yyappupdate.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * The string is hashed as UTF-8 bytes; a null string also ends in an empty string through the
     * caught exception.
     */
    public static String getMD5String(String s) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * @return 文件内容的MD5（小写十六进制），文件无法读取时为空串
     */
    public static String fileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Reads in 8 KB chunks, so a large package is never held in memory all at once.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            return "";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask turns a negative byte into 0 to 255, so -1 becomes 255 and prints "ff";
            // %02x pads 0x0a to "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
