/*
 * RelativeLayout with the same construction steps: YViewGroup.initAnnotation handles the subclass
 * members declared below this class, then onInit receives the XML attributes, or null when the
 * view is created from code.
 */
package com.duowan.pad.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class YRelativeLayout extends RelativeLayout {
	private static final String BASE_CLASS_NAME = YRelativeLayout.class.getName();
	
	public YRelativeLayout(Context context) {
		super(context);
		YViewGroup.initAnnotation(this, BASE_CLASS_NAME);
		onInit(null);
	}
	
	public YRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public YRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		YViewGroup.initAnnotation(this, BASE_CLASS_NAME);
		onInit(attrs);
	}
	
	protected void onInit(AttributeSet attrs) {}
}
