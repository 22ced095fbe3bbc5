package com.bratevik.sess;

import com.bratevik.outlet.SessMicEvent;

/**
 * Hands a mic-queue event of any subtype to the session's watchers.
 */
public class SessMicEventHelper {
    private final SessionImpl mSess;

    public SessMicEventHelper(SessionImpl sess) {
        mSess = sess;
    }

    public void handle(int micEvtType, byte[] data) {
        SessMicEvent.ETSessMic evt = new SessMicEvent.ETSessMic();
        evt.unmarshall(data);
        mSess.sendEvent(evt);
    }
}
