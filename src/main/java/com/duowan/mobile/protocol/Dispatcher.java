/*
 * Routes a parsed message to the one handler registered under its getUri key; the
 * ConcurrentHashMap lets handlers be added or removed while other threads dispatch.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.utils.YLog;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Dispatcher {
    private Map<Object, IProtoHandler> mHandlers = new ConcurrentHashMap<Object, IProtoHandler>();

    /**
     * A null proto or a null getUri key throws NullPointerException, which the outer catch logs; a
     * message with no handler is dropped without a log.
     */
    public void handleProto(IProto proto) {
        try {
            IProtoHandler handler = mHandlers.get(proto.getUri());
            if (handler != null) {
                // UnsatisfiedLinkError is an Error rather than an Exception, so it needs its own
                // catch; other Errors still propagate.
                try {
                    handler.onProto(proto);
                    YLog.debug(this, "handle proto, uri = %s, handler = %s", proto.getUri(), handler);
                } catch (Exception e) {
                    YLog.error(this, "handle proto fail, %s", YLog.stackTraceOf(e));
                } catch (UnsatisfiedLinkError e) {
                    YLog.error(this, "UnsatisfiedLinkError, %s", e);
                }
            }
        }  catch (Exception e) {
            YLog.error(this, "handlerMessage fail, %s", YLog.stackTraceOf(e));
        }
    }

    /**
     * A second add for the same key replaces the earlier handler.
     */
    public void addHandler(Object uri, IProtoHandler h) {
        mHandlers.put(uri, h);
    }

    public void removeHandler(Object uri) {
        mHandlers.remove(uri);
    }

    public void removeHandlers(Collection<Object> typeList) {
        for(Object type : typeList) {
            mHandlers.remove(type);
        }
    }

    public void clear() {
        mHandlers.clear();
    }
}
