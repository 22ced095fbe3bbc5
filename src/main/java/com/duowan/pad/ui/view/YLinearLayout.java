/*
 * LinearLayout variant of the same pattern: each constructor runs YViewGroup.initAnnotation for
 * the subclass members declared below this class, then calls onInit with the XML attributes, or
 * null when created from code.
 */
package com.duowan.pad.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class YLinearLayout extends LinearLayout {
	private static final String BASE_CLASS_NAME = YLinearLayout.class.getName();

	public YLinearLayout(Context context) {
		super(context);
		YViewGroup.initAnnotation(this, BASE_CLASS_NAME);
		onInit(null);
	}

	public YLinearLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public YLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		YViewGroup.initAnnotation(this, BASE_CLASS_NAME);
		onInit(attrs);
	}

	protected void onInit(AttributeSet attrs) {
	}

}
