package com.bratevik.outlet;

import com.bratevik.base.ProtoEvent;

/**
 * Events of the service module (module type 4). Each body starts with the context string of the
 * request it answers.
 */
public class SvcEvent {
    public static class SvcBaseEvent extends ProtoEvent {
        String mContext;
        private final int mEvtType;

        SvcBaseEvent(int evtType) {
            mEvtType = evtType;
        }

        @Override
        public int modType() {
            return 4;
        }

        @Override
        public int eventType() {
            return mEvtType;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            mContext = popString16UTF8();
        }
    }

    public static class ETSvcData extends SvcBaseEvent {
        public ETSvcData() {
            super(1);
        }
    }

    /** State of the service link; 2 is connected. */
    public static class ETSvcChannelState extends SvcBaseEvent {
        public int state;

        public ETSvcChannelState() {
            super(4);
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            state = popInt();
        }
    }

    public static class ETSvcOperateRes extends SvcBaseEvent {
        public ETSvcOperateRes() {
            super(5);
        }
    }
}
