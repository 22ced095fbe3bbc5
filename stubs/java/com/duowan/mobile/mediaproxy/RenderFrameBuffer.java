package com.duowan.mobile.mediaproxy;

/**
 * Stand-in for the native frame buffer that GL video views render from (no native media here).
 * Its native context is 0.
 */
public class RenderFrameBuffer {
    public static int LoadTest() {
        return 0;
    }

    public long getContext() {
        return 0;
    }
}
