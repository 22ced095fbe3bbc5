package com.norletix.video;

/**
 * Receives the events the media session raises, on the session's caller thread.
 */
public interface IChannelSessionCallback {
    void onMediaEvent(int evtType, byte[] evtData);
}
