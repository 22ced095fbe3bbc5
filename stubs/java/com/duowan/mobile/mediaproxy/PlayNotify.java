package com.duowan.mobile.mediaproxy;

/**
 * Stand-in for the native play-state notifier of the media library (no native media here). It
 * only keeps the listener it is given.
 */
public class PlayNotify {
    public interface PlayListner {
    }

    private PlayListner mListener;

    public void Init() {
    }

    public void Release() {
        mListener = null;
    }

    public void setPlayListner(PlayListner listener) {
        mListener = listener;
    }
}
