package com.norletix.video;

import android.content.Context;

/**
 * Stand-in for the device's hardware H.264 decoder state: AsyncLoad would read what the device
 * keeps about its hardware codec, and IsPrevCrashed tells whether the last run crashed in hardware
 * decoding. There is no hardware codec here, so nothing is loaded and no crash is on record.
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
