package yy.co.cyberagent.android.gpuimage;

/**
 * Stand-in for the GPU image filter library's rotation values.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
