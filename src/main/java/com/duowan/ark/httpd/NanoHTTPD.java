package com.duowan.ark.httpd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * An HTTP server on nanohttpd (fi.iki.elonen.NanoHTTPD), which does the serving; subclasses
 * answer the requests.
 */
public abstract class NanoHTTPD {

    public enum Method {
        GET, PUT, POST, DELETE, HEAD, OPTIONS
    }

    /**
     * A page of HTML (or a short text answer) with its status, OK by default.
     */
    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {
        public Response(String html) {
            this(Status.OK, html);
        }

        public Response(IStatus status, String html) {
            this(status, utf8(html));
        }

        private Response(IStatus status, byte[] data) {
            super(status, fi.iki.elonen.NanoHTTPD.MIME_HTML + "; charset=utf-8", new ByteArrayInputStream(data), data.length);
        }

        private static byte[] utf8(String s) {
            try {
                return (s == null ? "" : s).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final fi.iki.elonen.NanoHTTPD mServer;

    protected NanoHTTPD(fi.iki.elonen.NanoHTTPD server) {
        mServer = server;
    }

    /**
     * A server on the port (all interfaces when host is null) that hands requests to serve.
     */
    protected NanoHTTPD(String host, int port) {
        mServer = new fi.iki.elonen.NanoHTTPD(host, port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(IHTTPSession session) {
                return NanoHTTPD.this.serve(session);
            }
        };
    }

    protected fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        return new Response(Response.Status.NOT_FOUND, "Not Found");
    }

    public void start() throws IOException {
        mServer.start();
    }

    public void stop() {
        mServer.stop();
    }
}
