/*
 * Drives a YYMediaGLSurfaceView from GLSurfaceView's render callbacks. Each frame calls the view's
 * static render with the view's own context, and each surface size change asks the view to rebuild
 * its surface from its holder. Until setGlSurfaceView is called, both callbacks do nothing; the
 * size and byte-data setters only store values in fields.
 */
package com.duowan.media;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class YYMediaRenderer implements GLSurfaceView.Renderer {
    private YYMediaGLSurfaceView m_glSurfaceView;
    private int m_renderWidth;
    private int m_renderHeight;
    public byte[] m_dataByte;
    public int m_size;
    
    public void setRenderWidthAndHeight(int pSurfaceWidth, int pSurfaceHeight) {
        m_renderWidth = pSurfaceWidth;
        m_renderHeight = pSurfaceHeight;
    }
    
    public void handleOnPause() {
        
    }

    public void handleOnResume() {
        
    }
    
    public void setGlSurfaceView(YYMediaGLSurfaceView glSurfaceView) {
        m_glSurfaceView = glSurfaceView;
    }
    
    public void onDrawFrame(GL10 gl) {
        if(m_glSurfaceView != null) {
            YYMediaGLSurfaceView.render(m_glSurfaceView.getViewContext());
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if(m_glSurfaceView != null) {
            m_glSurfaceView.changeSurfaceByHolder();
        }
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        
    }
    
    /**
     * Keeps a reference to the caller's array without copying it, so later changes the caller
     * makes to that array are visible through m_dataByte.
     */
    public void setMediaByteData(byte[] pMediaData, int pSize, int pWidth, int pHeight) {
        m_dataByte = pMediaData;
        m_size = pSize;
    }
}
