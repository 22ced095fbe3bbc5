/*
 * Wraps each nanohttpd session in a Request and gives it to the first matching handler. The
 * Request holds the uri, method, headers, parameters and uploaded-file map. Unmatched paths fall
 * through to the base serve.
 */
package com.duowan.ark.httpd;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The debug build's HTTP server: a request goes to the first registered handler whose pattern
 * matches its whole path.
 */
public class DebugServer extends NanoHTTPD {

    public interface IRequestHandle {
        Response handle(Request request);
    }

    public static class Request {
        public String uri;
        public Method method;
        public Map<String, String> header;
        public Map<String, String> params;
        public Map<String, String> files;
    }

    /**
     * Insertion order decides which pattern wins. Pattern compares by identity, so registering the
     * same string again adds a second entry behind the first, which keeps matching first.
     */
    private final Map<Pattern, IRequestHandle> mHandles = new LinkedHashMap<Pattern, IRequestHandle>();

    public DebugServer(int port) {
        super(null, port);
    }

    public synchronized void registerHandle(String pattern, IRequestHandle handle) {
        mHandles.put(Pattern.compile(pattern), handle);
    }

    @Override
    protected fi.iki.elonen.NanoHTTPD.Response serve(IHTTPSession session) {
        Request request = new Request();
        request.uri = session.getUri();
        request.header = session.getHeaders();
        request.files = new HashMap<String, String>();
        try {
            // A method that this enum lacks leaves method null, and the request is still
            // dispatched.
            request.method = Method.valueOf(session.getMethod().name());
        } catch (Exception e) {
            request.method = null;
        }
        if (request.method == Method.POST || request.method == Method.PUT) {
            try {
                // Only POST and PUT bodies are parsed. parseBody fills files with upload paths and
                // adds the form fields to the parameters.
                session.parseBody(request.files);
            } catch (Exception e) {
                // A body that fails to parse gets a 400 reply with the exception text.
                return new Response(Response.Status.BAD_REQUEST, String.valueOf(e));
            }
        }
        // Copied after parseBody so that form fields are included.
        request.params = new HashMap<String, String>(session.getParms());
        IRequestHandle handle = find(request.uri);
        return handle == null ? super.serve(session) : handle.handle(request);
    }

    private synchronized IRequestHandle find(String uri) {
        for (Map.Entry<Pattern, IRequestHandle> e : mHandles.entrySet()) {
            if (e.getKey().matcher(uri).matches()) {
                return e.getValue();
            }
        }
        return null;
    }
}
