/*
 * Two listener groups: recording reports progress with a duration and amplitude, then a path when
 * it stops; playback reports progress against a maximum, pause, and a path on stop or finish.
 */
package com.yy.sdk.callback;

/**
 * Voice-note recorder and player events of AudioProxy, delivered through NotificationCenter.
 */
public interface AudioProxyCallback {

    interface AudioRecorder {
        void onAudioRecorderProgressRecorded(int duration, float amplitude);

        void onAudioRecorderStopped(String path);
    }

    interface AudioPlayer {
        void onAudioPlayerProgressPlayed(int duration, int maxDuration);

        void onAudioPlayerPaused();

        void onAudioPlayerStopped(String path);

        void onAudioPlayerFinished(String path);
    }
}
