package com.bratevik.sess;

/**
 * The session's side of the media link: asks for the media and video proxies of the channel the
 * session is in.
 */
public class SessMediaDelegate {
    private final SessionImpl mSess;

    public SessMediaDelegate(SessionImpl sess) {
        mSess = sess;
    }
}
