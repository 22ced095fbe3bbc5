package com.duowan.mobile.gpuimage.adapter;

import android.opengl.Matrix;

/**
 * Stand-in for the GL helper of the GPU render path (no GL renderer here): texture names are
 * counted out, errors are never raised.
 */
public class GlUtil {
    public static final float[] IDENTITY_MATRIX = new float[16];
    private static int sNextTexture = 1;

    static {
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    public static synchronized int createTextureObject(int textureTarget) {
        return sNextTexture++;
    }

    public static void checkGlError(String op) {
    }
}
