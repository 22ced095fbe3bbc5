package com.duowan.mobile.gpuimage.adapter;

import yy.co.cyberagent.android.gpuimage.GPUImageFilter;
import yy.co.cyberagent.android.gpuimage.Rotation;

/**
 * Stand-in for the renderer that runs a GPU image filter over the camera texture (no GL renderer
 * here). It keeps the filter and sizes it is given; its output texture is the input texture.
 */
public class GPUImageRendererWraper {
    private GPUImageFilter mFilter;
    private final int mTextureId;

    public GPUImageRendererWraper(GPUImageFilter filter, int textureId) {
        mFilter = filter;
        mTextureId = textureId;
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
    }

    public void setImageSize(int width, int height) {
    }

    public void onSurfaceChanged(int width, int height) {
    }

    public void onDrawFrame() {
    }

    public int getLastTextureID() {
        return mTextureId;
    }
}
