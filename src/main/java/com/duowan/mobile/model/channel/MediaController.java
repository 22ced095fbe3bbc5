package com.duowan.mobile.model.channel;

/** What the mic-queue protos ask of the media side of a channel. */
public interface MediaController {
    void nextVideoAuto();

    void switchMic(boolean on);
}
