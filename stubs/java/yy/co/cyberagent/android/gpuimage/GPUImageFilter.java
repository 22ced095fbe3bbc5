package yy.co.cyberagent.android.gpuimage;

/**
 * Stand-in for the GPU image filter library's base filter (GL shader programs, not rebuilt here).
 * A filter is only handed around by the media code; it draws nothing.
 */
public class GPUImageFilter {
}
