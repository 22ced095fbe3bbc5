package com.duowan.mobile.gpuimage.adapter;

/**
 * Stand-in for the full-screen textured rectangle drawn with GL (no GL renderer here).
 */
public class RectSpirit2d {
    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT
    }

    public RectSpirit2d(ProgramType type) {
    }

    public void drawFrame(int textureId, float[] texMatrix) {
    }

    public void release(boolean doEglCleanup) {
    }
}
