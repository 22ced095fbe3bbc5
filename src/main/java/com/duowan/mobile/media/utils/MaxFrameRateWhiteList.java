package com.duowan.mobile.media.utils;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Device models whose cameras must be run at their highest preview frame rate. No model is on
 * either list yet.
 */
public class MaxFrameRateWhiteList {
	private static final Set<String> BACK_CAMERA_MODELS = new HashSet<String>(Arrays.<String>asList());
	private static final Set<String> FRONT_CAMERA_MODELS = new HashSet<String>(Arrays.<String>asList());

	public static boolean isBackCameraForceMaxFrameRateSupported() {
		return BACK_CAMERA_MODELS.contains(Build.MODEL);
	}

	public static boolean isFrontCameraForceMaxFrameRateSupported() {
		return FRONT_CAMERA_MODELS.contains(Build.MODEL);
	}
}
