package com.duowan.mobile.gpuimage.adapter;

/**
 * Stand-in for the EGL display and context holder of the GPU render path (no EGL here).
 */
public class EglCore {
    public EglCore(Object sharedContext) {
    }

    public void makeNothingCurrent() {
    }

    public void release() {
    }
}
