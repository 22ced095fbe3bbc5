package com.duowan.ark.httpd;

import java.io.File;

/**
 * Serves the files under a directory, with directory listings (nanohttpd's SimpleWebServer).
 */
public class SimpleWebServer extends NanoHTTPD {

    public SimpleWebServer(String host, int port, File root, boolean quiet) {
        super(new fi.iki.elonen.SimpleWebServer(host, port, root, quiet));
    }
}
