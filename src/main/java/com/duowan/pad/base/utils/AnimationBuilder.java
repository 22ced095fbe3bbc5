/*
 * Builds a 500 ms animation that both scales and moves one view onto another view's on-screen
 * position and size. The scale factors and offsets come from the two public helpers, which read
 * sizes and window positions, so both views must already be laid out.
 */
package com.duowan.pad.base.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * 实现2D动画
 *
 */
public class AnimationBuilder {

	/**
	 * 创建view平移动画。
	 *
	 * @param from    源view
	 * @param to      目标view,运动将达到此view所在的位置，并且运动的最终大小也根据此view调整。
	 * @return 动画；from或to为null时返回null
	 */
	public static Animation getViewTranslationAnim(View from, View to) {
		Animation anim = null;

		if (from != null && to != null) {
			float[] scalefactor = calcScale(from, to);
			float[] transfactor = calcTrans(from, to);

			// Passing true makes both child animations share the set's interpolator. The scale
			// pivots on the view's centre, so only the translation moves the centre toward the
			// target.
			AnimationSet asmt = new AnimationSet(true);

			ScaleAnimation fcame = new ScaleAnimation(1f, scalefactor[0], 1f, scalefactor[1],
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

			TranslateAnimation tame = new TranslateAnimation(0, transfactor[0], 0, transfactor[1]);

			asmt.addAnimation(fcame);
			asmt.addAnimation(tame);
			asmt.setDuration(500);

			anim = asmt;
		}

		return anim;
	}

	/**
	 * 计算view的平移偏移量
	 */
	public static float[] calcTrans(View from, View to) {
		float[] transoffset = new float[]{0f, 0f};
		int[] posfrom = new int[]{-1, -1};
		int[] posto = new int[]{-1, -1};

		from.getLocationInWindow(posfrom);
		to.getLocationInWindow(posto);

		// Moves the centre of from onto the centre of to. For example, from at x=100 with width 50
		// and to at x=300 with width 150 give 300-100+(150-50)/2 = 250.
		transoffset[0] = posto[0] - posfrom[0] + (to.getWidth() - from.getWidth()) / 2.f;
		transoffset[1] = posto[1] - posfrom[1] + (to.getHeight() - from.getHeight()) / 2.f;

		return transoffset;
	}

	/**
	 * 计算view自适应大小缩放系数
	 *
	 * @param from 源view,缩放基准
	 * @param to   目标view,缩放最终尺寸参考
	 */
	public static float[] calcScale(View from, View to) {
		float[] scale = new float[]{1f, 1f};
		// Ratio of target size to source size; for example, widths of 150 and 50 give 3. A source
		// with zero width or height gives infinity or NaN from the float division.
		scale[0] = to.getWidth() / (float) from.getWidth();
		scale[1] = to.getHeight() / (float) from.getHeight();
		return scale;
	}
}
