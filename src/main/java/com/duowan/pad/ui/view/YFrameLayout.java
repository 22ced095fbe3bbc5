/*
 * Plain FrameLayout that, in every constructor, runs YViewGroup.initAnnotation over the members
 * declared by its subclasses and then calls the onInit hook with the XML attributes, or null when
 * built from code.
 */
package com.duowan.pad.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YFrameLayout extends FrameLayout {
	private static final String BASE_CLASS_NAME = YFrameLayout.class.getName();
	
	public YFrameLayout(Context context) {
		super(context);
		YViewGroup.initAnnotation(this, BASE_CLASS_NAME);
		onInit(null);
	}
	
	public YFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public YFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		YViewGroup.initAnnotation(this, BASE_CLASS_NAME);
		onInit(attrs);
	}

	protected void onInit(AttributeSet attrs) { }
}
