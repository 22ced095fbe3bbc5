/*
 * Holds one shared, ordered table of API routes. Handlers are registered per method and regex, and
 * each request is matched against the table, with a plain NOT_FOUND reply when nothing fits.
 */
package com.duowan.ark.httpd;

import com.duowan.ark.httpd.DebugServer.IRequestHandle;
import com.duowan.ark.httpd.DebugServer.Request;
import com.duowan.ark.httpd.NanoHTTPD.Method;
import com.duowan.ark.httpd.NanoHTTPD.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The debug server's API: a request goes to the first handler registered for its method whose
 * pattern matches its whole path.
 */
public class RestfulApiManger {
    private static RestfulApiManger sInstance = null;

    private static class Entry {
        Method method;
        Pattern pattern;
        IRequestHandle handle;
    }

    private final List<Entry> mEntries = new ArrayList<Entry>();

    public static synchronized RestfulApiManger instance() {
        if (sInstance == null) {
            sInstance = new RestfulApiManger();
        }
        return sInstance;
    }

    public synchronized void registerHandle(Method method, String pattern, IRequestHandle handle) {
        Entry e = new Entry();
        e.method = method;
        e.pattern = Pattern.compile(pattern);
        e.handle = handle;
        // New entries go last, so earlier registrations win and a duplicate never replaces one.
        mEntries.add(e);
    }

    public Response handleRequest(Request request) {
        IRequestHandle handle = null;
        // Only the search holds the lock; the handler runs outside it, so a slow handler does not
        // block registration or other lookups.
        synchronized (this) {
            for (Entry e : mEntries) {
                // A request whose method is null matches only entries registered with a null
                // method.
                if (e.method == request.method && e.pattern.matcher(request.uri).matches()) {
                    handle = e.handle;
                    break;
                }
            }
        }
        if (handle == null) {
            // For example, "no api GET /x".
            return new Response(Response.Status.NOT_FOUND, "no api " + request.method + " " + request.uri);
        }
        return handle.handle(request);
    }
}
