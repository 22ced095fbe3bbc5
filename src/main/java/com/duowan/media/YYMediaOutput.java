/*
 * Wraps one native output object behind static methods. The static jniContext holds its handle,
 * and each wrapper forwards to the matching native call only while that handle is nonzero;
 * otherwise it does nothing, and isPaused returns false. Class initialisation builds the
 * singleton, whose constructor creates the handle. After releaseVideoOutput clears the handle,
 * createVideoOutput must run again before any other call has an effect.
 */
package com.duowan.media;

public class YYMediaOutput {
    private static native long createOutput();
    /**
     * Zero means no native output exists. Only createVideoOutput and releaseVideoOutput change
     * this value, so a repeated create or a repeated release does nothing.
     */
    private static long jniContext = 0;
    private static native void releaseOutput(long outputContext);
    private static native void addVideoView(long outputContext, long VideoOutputContext);
    private static native void removeVideoView(long outputContext, long VideoOutputContext);
    private static native void start(long outputContext);
    private static native void stop(long outputContext);
    private static native void pause(long outputContext);
    private static native void resume(long outputContext);
    private static native boolean isPaused(long outputContext);
    private static native void render(long outputContext, long videoOutputContext);
    /**
     * Declared after jniContext, so jniContext is already zero when this constructor runs during
     * class loading, and createVideoOutput then fills it.
     */
    private static final YYMediaOutput outputInstance = new YYMediaOutput();
    private static String TAG = "astroboy_MEDIAOUTPUT";
    
    private YYMediaOutput() {
        createVideoOutput();
    }
    
    public static YYMediaOutput getInstance() {
        return outputInstance;
    }

    public static void createVideoOutput() {
        if(jniContext == 0) {
            jniContext = createOutput();
            
        }
    }
    
    public static void releaseVideoOutput() {
        if(jniContext != 0) {
            releaseOutput(jniContext);
            jniContext = 0;
        }
    }
    
    public static void addVideoView(long addVideoContext) {
        if(jniContext != 0) {
            addVideoView(jniContext, addVideoContext);
        }
    }
    
    public static void removeVideoView(long removeVideoContext) {
        if(jniContext != 0) {
            removeVideoView(jniContext, removeVideoContext);
        }
    }
    
    public static void start() {
        if(jniContext != 0) {
            start(jniContext);
        }
    }
    
    public static void stop() {
        if(jniContext != 0) {
            stop(jniContext);
        }
    }
    
    public static void pause() {
        if(jniContext != 0) {
            pause(jniContext);
        }
    }
    
    public static void resume() {
        if(jniContext != 0) {
            resume(jniContext);
        }
    }
    
    public static boolean isPaused() {
        if(jniContext != 0) {
            return isPaused(jniContext);
        }
        return false;
    }
    public static void render(long videoOutputContext) {
        if(jniContext != 0) {
            render(jniContext, videoOutputContext);
        }
    }
}
