package com.norletix.video;

import android.content.Context;

/**
 * Hardware H.264 decoding settings. IsPrevCrashed tells whether the last run crashed in hardware
 * decoding; no crash is on record here, so it stays false.
 */
public class Hw264Config {
    private static MediaVideoImp sMediaVideo;
    private static boolean sPrevCrashed = false;

    public static void HoldMediaVideo(MediaVideoImp mediaVideo) {
        sMediaVideo = mediaVideo;
    }

    public static boolean IsPrevCrashed() {
        return sPrevCrashed;
    }

    public void AsyncLoad(Context context) {
    }
}
