package com.duowan.mobile.gpuimage.adapter;

/**
 * Stand-in for an EGL pbuffer surface (no EGL here).
 */
public class OffscreenSurface {
    public void release() {
    }
}
