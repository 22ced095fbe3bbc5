package com.bratevik.outlet;

import com.bratevik.base.ProtoEvent;

/**
 * Events of the report module (module type 3). Each body starts with the context string of the
 * request it answers, then the event's own fields in the order listed.
 */
public class ReportEvent {
    public static class ReportBaseEvent extends ProtoEvent {
        public String context;
        private final int mEvtType;

        ReportBaseEvent(int evtType) {
            mEvtType = evtType;
        }

        @Override
        public int modType() {
            return 3;
        }

        @Override
        public int eventType() {
            return mEvtType;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            context = popString16UTF8();
        }
    }

    /** The native layer caught a crash signal. */
    public static class ETCrashSig extends ReportBaseEvent {
        public int signal;

        public ETCrashSig() {
            super(1);
        }

        public void unmarshal(byte[] buf) {
            super.unmarshall(buf);
            signal = popInt();
        }
    }

    /** A line for the app's log. */
    public static class ETWriteLog extends ReportBaseEvent {
        public String msg;

        public ETWriteLog() {
            super(2);
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            msg = popString16UTF8();
        }
    }

    public static class ETStatus extends ReportBaseEvent {
        public int status;

        public ETStatus() {
            super(3);
        }

        public void unmarshal(byte[] buf) {
            super.unmarshall(buf);
            status = popInt();
        }
    }

    /** A request timed out; context names it. */
    public static class ETReportTimeout extends ReportBaseEvent {
        public ETReportTimeout() {
            super(4);
        }
    }

    /** A GET request to send for the native layer: url and query. */
    public static class ETReportHttpData extends ReportBaseEvent {
        public byte[] url;
        public byte[] data;

        public ETReportHttpData() {
            super(5);
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            url = popBytes();
            data = popBytes32();
        }
    }

    public static class ETReportLinkNotReady extends ReportBaseEvent {
        public ETReportLinkNotReady() {
            super(6);
        }
    }

    /** A user became active (after a login); isAnonymous tells a guest. */
    public static class ETReportUserActiveStats extends ReportBaseEvent {
        public boolean isAnonymous;

        public ETReportUserActiveStats() {
            super(7);
        }
    }
}
