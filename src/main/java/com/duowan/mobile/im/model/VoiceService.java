/*
 * Thin front for voice messages. It owns one player and one recorder built over the same business
 * model and forwards play, stop-play, record and stop-record calls to them.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.service.IBizModel;
import com.duowan.mobile.utils.FP;

public class VoiceService {

    private VoiceMessagePlayer mPlayer = null;
    private VoiceMessageRecorder mRecorder = null;

    public VoiceService(IBizModel service) {
        mPlayer = new VoiceMessagePlayer(service);
        mRecorder = new VoiceMessageRecorder(service);
    }

    public void start() {
    }

    public void stop() {
    }

    /**
     * True only means the path was handed to the player, not that playback started.
     */
    public boolean play(String path) {
        if (FP.empty(path)) return false;
        mPlayer.play(path);
        return true;
    }

    public void stopPlay() {
        mPlayer.stop();
    }

    /**
     * Always returns true, even when a recording is already running and the start request is
     * ignored.
     */
    public boolean record() {
        mRecorder.startRecord();
        return true;
    }

    public void stopRecord() {
        mRecorder.stopRecord();
    }
}
