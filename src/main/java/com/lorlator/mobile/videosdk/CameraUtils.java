/*
 * Filters a camera's supported preview sizes by removing the sizes that a static table lists for
 * the current device model. The table can also hold an extra entry keyed by model plus camera
 * facing value.
 */
package com.lorlator.mobile.videosdk;

import android.hardware.Camera;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraUtils {
    /**
     * Keys are Build.MODEL alone, or Build.MODEL with the facing integer appended as text. Values
     * list the sizes to drop for that key.
     */
    private static Map<String, List<Size> > malformedPreviewSizes = new HashMap<String, List<Size> >();

    private static class Size {
        int width;
        int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Matches on width and height only when given a Camera.Size, which is what the removal
         * loop passes. Any other object falls back to identity equality.
         */
        @Override
        public boolean equals(Object object) {
            boolean sizeEquals = false;
            if (object != null) {
                if (object instanceof Camera.Size) {
                    Camera.Size another = (Camera.Size) object;
                    sizeEquals = (this.width == another.width) && (this.height == another.height);
                } else {
                    sizeEquals = super.equals(object);
                }
            }
            return sizeEquals;
        }
    }

    static {
        List<Size> mi3Sizes = new ArrayList<Size>();
        Size square480Size = new Size(480, 480);
        mi3Sizes.add(square480Size);
        malformedPreviewSizes.put("MI 3", mi3Sizes);
    }

    private static void removeAll(List<Camera.Size> cameraSizes, List<Size> sizesToRemove) {
        for (int i = 0; i < sizesToRemove.size(); i++) {
            // Walks backward so that removing index j does not shift entries still to be checked.
            // Every match is removed, not just the first.
            for (int j = cameraSizes.size() - 1; j >= 0; j--) {
                if (sizesToRemove.get(i).equals(cameraSizes.get(j))) {
                    cameraSizes.remove(j);
                }
            }
        }
    }

    public static List<Camera.Size> filterPreviewSizes(int facing, List<Camera.Size> sizes) {
        // Works on a copy so the caller's list is left unchanged. For example, on model "MI 3" a
        // 480x480 size is removed, and the second lookup uses a key such as "MI 31" when facing is
        // 1.
        List<Camera.Size> supportedSizes = new ArrayList<Camera.Size>(sizes);
        if (malformedPreviewSizes.containsKey(Build.MODEL)) {
            removeAll(supportedSizes, malformedPreviewSizes.get(Build.MODEL));
        }
        if (malformedPreviewSizes.containsKey(Build.MODEL + facing)) {
            removeAll(supportedSizes, malformedPreviewSizes.get(Build.MODEL + facing));
        }
        return supportedSizes;
    }
}
