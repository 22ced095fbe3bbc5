package com.yy.sdk.call.data;

/** Whether a call carries audio alone or audio with video. */
public enum CallType {
    AUDIO_ONLY, AUDIO_VIDEO
}
