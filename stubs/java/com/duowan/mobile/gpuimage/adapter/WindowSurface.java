package com.duowan.mobile.gpuimage.adapter;

import android.graphics.SurfaceTexture;

/**
 * Stand-in for an EGL window surface over a SurfaceTexture (no EGL here).
 */
public class WindowSurface {
    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
    }

    public void makeCurrent() {
    }

    public boolean swapBuffers() {
        return true;
    }

    public void release() {
    }
}
