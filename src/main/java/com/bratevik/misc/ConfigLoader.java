/*
 * Reads a small text file from external storage all at once and returns its UTF-8 text with
 * surrounding whitespace trimmed. A missing path, a directory or an I/O failure gives an empty
 * string, and the stream is closed on every path.
 */
package com.bratevik.misc;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Reads the debug access-point setting: lines of name:ip:port in a text file on external
 * storage. No file gives "".
 */
public class ConfigLoader {
    private static final String CONFIG_FILE = "lorlatorsdk/dbgap.cfg";

    public static String readConfig() {
        File f = new File(Environment.getExternalStorageDirectory(), CONFIG_FILE);
        if (!f.isFile()) {
            return "";
        }
        byte[] buf = new byte[(int) f.length()];
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            int n = 0;
            // read may return fewer bytes than asked, so it repeats until the buffer is full; an
            // early end of stream stops it, and only the n bytes actually read are decoded.
            while (n < buf.length) {
                int r = in.read(buf, n, buf.length - n);
                if (r < 0) break;
                n += r;
            }
            return new String(buf, 0, n, Charset.forName("UTF-8")).trim();
        } catch (IOException e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
