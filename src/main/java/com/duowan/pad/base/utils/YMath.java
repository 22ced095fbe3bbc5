package com.duowan.pad.base.utils;

/**
 * Variadic float minimum and maximum. An empty argument list returns 0 instead of failing, and a
 * single value is returned as it is.
 */
public class YMath {
	public static float min(float... values) {
		int length = values.length;
		if (length == 0) {
			return 0f;
		}
		float min = values[0];
		for (int i = 1; i < length; ++i) {
			min = Math.min(values[i], min);
		}

		return min;
	}

	public static float max(float... values) {
		int length = values.length;
		if (length == 0) {
			return 0f;
		}
		float max = values[0];
		for (int i = 1; i < length; ++i) {
			max = Math.max(values[i], max);
		}

		return max;
	}
}
