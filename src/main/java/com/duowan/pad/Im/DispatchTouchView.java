/*
 * Lets an outside listener see every touch event that reaches this layout, before the event is
 * dispatched to the children, without being able to consume it.
 */
package com.duowan.pad.Im;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class DispatchTouchView extends LinearLayout {

	public interface OnDispatchTouchEventListener {
		void onDispatchTouchEvent(MotionEvent ev);
	}
	
	private OnDispatchTouchEventListener onDispatchTouchEventListener;
	
	public DispatchTouchView(Context context) {
		super(context);
	}
	
	public DispatchTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DispatchTouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOnDispatchTouchEventListener(OnDispatchTouchEventListener listener) {
		this.onDispatchTouchEventListener = listener;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (this.onDispatchTouchEventListener != null) {
			onDispatchTouchEventListener.onDispatchTouchEvent(ev);
		}
		// The normal dispatch result is returned whatever the listener does, so observing never
		// changes which view handles the touch.
		return super.dispatchTouchEvent(ev);
	}
}
