/*
 * Declares the audio controls that Call and GroupCall hand out: speaker and recorder switching,
 * two mute/unmute pairs, pausing server audio, volume setting, and RTT, traffic and status
 * readouts.
 */
package com.yy.sdk.outlet;

public interface AudioController {
    public void enableAudioSpeaker();
    public void disableAudioSpeaker();
    public void enableRecorderDevice(boolean enable);
    public void muteAudio();
    public void unmuteAudio();
    public void mutePlayer();
    public void unmutePlayer();
    public void pauseAudioFromServer();
    public void resumeAudioFromServer();
    public int getAudioRTT();
    public void changeSystemVol(int voltype);
    public boolean setVolLevel(int voltype);
    public int getNetworkAudioTraffic();
    public void getAudioStatusInfo(StringBuilder sb);
}
