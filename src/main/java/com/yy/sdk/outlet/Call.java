/*
 * Declares a single call handle: its details, remote user, direction, state and type, its audio
 * and video controllers, listener registration, and actions to answer, hang up or ask the peer to
 * toggle video.
 */
package com.yy.sdk.outlet;

import com.yy.sdk.call.data.CallDetails;
import com.yy.sdk.call.data.CallDirection;
import com.yy.sdk.call.data.CallState;
import com.yy.sdk.call.data.CallType;

public interface Call {
    CallDetails getDetails();
    String getRemoteUserId();
    CallDirection getDirection();
    CallState getState();
    CallType getCallType();
    int getCallId();

    AudioController getAudioController();
    VideoController getVideoController();

    void addCallListener(CallListener listener);
    void removeCallListener(CallListener listener);

    void answer(CallType callType);
    void hangup(HangupReason hangupReason);

    void reqRemoteOpenVideo();
    void reqRemoteCloseVideo();
}
