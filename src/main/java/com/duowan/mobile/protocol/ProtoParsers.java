/*
 * Tries each registered parser in insertion order and returns the first non-null message, falling
 * back to IProto.UnknownProto so callers never receive null.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.utils.YLog;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ProtoParsers {

    private CopyOnWriteArraySet<IProtoParser> mParsers =
            new CopyOnWriteArraySet<IProtoParser>();

    public void reset() {
        mParsers.clear();
    }

    public void addProtoParser(IProtoParser parser) {
        if(parser != null) {
            mParsers.add(parser);
        }
    }

    public void removeProtoParser(IProtoParser parser) {
        if(parser != null) {
            mParsers.remove(parser);
        }
    }

    public IProto parseProto(byte[] data) {
        IProto proto  = null;
        for(IProtoParser parser : mParsers) {
            // data.length is evaluated before the try, so null data throws here whenever at least
            // one parser is registered.
            YLog.verbose(this, "try parser %s, data.length = %d", parser, data.length);
            // Any Throwable from a parser is logged and counts as no result, so the next parser
            // still gets a try.
            try {
                proto = parser.parseProto(data);
            } catch (Throwable tr) {
                YLog.warn(this, "parser:%s fail to parser data, %s", parser, tr.toString());
            }
            if(proto != null) {
                break;
            }
        }
        if(proto == null) {
            proto = IProto.UnknownProto;
        }
        return proto;
    }

    /**
     * Returns the live set itself, so changes made through it affect later parsing.
     */
    public Set<IProtoParser> getParsers()
    {
        return mParsers;
    }
}
