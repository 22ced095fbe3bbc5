package com.bratevik.outlet;

/**
 * Mic-queue events of the session module (event type 10002). The body starts with the context
 * string, then the mic event subtype.
 */
public class SessMicEvent {
    public static class ETSessMic extends SessEvent.SessBaseEvent {
        private int mMicEvtType;

        public ETSessMic() {
            super(10002);
        }

        public int micEvtType() {
            return mMicEvtType;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            mMicEvtType = popInt();
        }
    }
}
