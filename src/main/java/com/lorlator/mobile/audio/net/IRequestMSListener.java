package com.lorlator.mobile.audio.net;

/**
 * Asked for a new list of media servers when the current ones fail.
 */
public interface IRequestMSListener {
    void requestNewMS();
}
