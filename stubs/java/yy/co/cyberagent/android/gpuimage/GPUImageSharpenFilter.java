package yy.co.cyberagent.android.gpuimage;

/**
 * Stand-in for the GPU image filter library's sharpen filter; it only keeps its strength.
 */
public class GPUImageSharpenFilter extends GPUImageFilter {
    private float mSharpness;

    public GPUImageSharpenFilter(float sharpness) {
        mSharpness = sharpness;
    }
}
