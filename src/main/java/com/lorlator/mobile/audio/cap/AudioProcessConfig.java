package com.lorlator.mobile.audio.cap;

/**
 * Process-wide switches of the voice capture processing (echo cancellation, gain control, sound
 * effect, recording to file), kept here for the capture path to read.
 */
public class AudioProcessConfig {
    private static boolean sSoundTouchEnabled;
    private static float sSoundTouchEffect;
    private static boolean sRecFileEnabled;
    private static boolean sAecmEnabled;
    private static double sAecmParam;
    private static int sAecmRoutingMode;
    private static boolean sAgcEnabled;

    public static synchronized void setSoundTouchEffect(boolean enabled, float effect) {
        sSoundTouchEnabled = enabled;
        sSoundTouchEffect = effect;
    }

    public static synchronized void enableRecFile(boolean enabled) {
        sRecFileEnabled = enabled;
    }

    public static synchronized void enableAecm(boolean enabled) {
        sAecmEnabled = enabled;
    }

    public static synchronized void setAecmParam(double maxValue) {
        sAecmParam = maxValue;
    }

    public static synchronized void setAecmRoutingMode(int mode) {
        sAecmRoutingMode = mode;
    }

    public static synchronized void enableAGC(boolean enabled) {
        sAgcEnabled = enabled;
    }
}
