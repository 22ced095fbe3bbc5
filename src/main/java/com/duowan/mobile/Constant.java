package com.duowan.mobile;

/** Choices shared by the video views and the media session. */
public final class Constant {
    private Constant() {
    }

    /** How a video fills its view: whole inside it, or filling it with the overflow cut off. */
    public enum ScaleMode {
        AspectFit, ClipToBounds
    }

    /** The corner that a water mark's offsets are measured from. */
    public enum WaterMarkOrigin {
        LeftTop, LeftBottom, RightTop, RightBottom
    }
}
