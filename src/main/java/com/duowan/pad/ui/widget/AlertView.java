/*
 * Vertical LinearLayout that inflates R.layout.alert_view and shows an alert text with optional
 * icons above a row of up to MAX_BUTTON_NUM buttons. Each button is inflated from mBtnResId into
 * the container and reports its zero-based position to the single OnBtnClickedListener. XML
 * attributes are applied after the child views are found, and Builder collects the same settings
 * in AlertViewParams to apply them to a new or an existing view.
 */
package com.duowan.pad.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.pad.R;
import com.duowan.pad.ui.view.YView;

/**
 * 负责显示类似warning标签，通常有 图标+文字+按钮 三部分组成<br>
 * 当你需要一个带文字提示，并且需要确认/取消的控件，那就选它了。
 */
public class AlertView extends LinearLayout {
	/**
	 * Once the container holds this many children, addSingleButton quietly drops any further
	 * button.
	 */
	public static final int MAX_BUTTON_NUM = 3;
	
	public interface OnBtnClickedListener {
		void onBtnClicked(int witchBtn);
	}

	private YView<TextView> mAlertText;
	private YView<LinearLayout> mAlertBtnsContainer;
	/**
	 * Inflated once per button; the root of that layout must be a Button because addSingleButton
	 * casts it.
	 */
	private int mBtnResId = R.layout.alert_button;
	private OnBtnClickedListener mBtnClickedListener;
	
	public AlertView(Context context) {
		super(context);
		init(null);
	}

	public AlertView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public AlertView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	/**
	 * A value of -1 means no icon on that side, and the right and bottom drawables are always
	 * cleared; setAlertIcon(-1, id) shows only a top icon and removes any left icon.
	 */
	public void setAlertIcon(int leftId, int topId) {
		Drawable leftIcon = null;
		Drawable topIcon = null;
		
		if (leftId != -1)
			leftIcon = getResources().getDrawable(leftId);
		if (topId != -1)
			topIcon = getResources().getDrawable(topId);
		mAlertText.get().setCompoundDrawablesWithIntrinsicBounds(leftIcon, topIcon,
				null, null);
	}
	
	public void setAlertTextColor(int color) {
		mAlertText.get().setTextColor(color);
	}
	
	public void setAlertText(CharSequence text) {
		mAlertText.get().setText(text);
	}
	
	/**
	 * TextView.setTextSize with one argument takes scaled-pixel units; the two-argument form below
	 * takes an explicit unit.
	 */
	public void setAlertTextSize(int size) {
		mAlertText.get().setTextSize(size);
	}
	
	public void setAlertTextSize(int unit, int size) {
		mAlertText.get().setTextSize(unit, size);
	}
	
	public final void setAlertText(int resid) {
		setAlertText(getContext().getResources().getText(resid));
	}
	
	/**
	 * 设置默认按钮的样式。<br>
	 * 注：该方法应该在 addButtons 之前调用
	 * @see #addButtons(int...) addButtons
	 * @see #addButtons(CharSequence...) addButtons
	 */
	public void setBtnResId(int resId) {
		mBtnResId = resId;
	}
	
	/**
	 * 设置第N按钮上的文字
	 * @param witchBtn 第几个按钮？从0开始
	 */
	public void setButtonText(int witchBtn, CharSequence text) {
		// An index outside the current buttons is ignored; the child is cast, so it must be a
		// Button.
		if (witchBtn >= 0 && witchBtn < mAlertBtnsContainer.get().getChildCount()) {
			Button btn = (Button) mAlertBtnsContainer.get().getChildAt(witchBtn);
			btn.setText(text);
		}
	}
	
	private void addSingleButton(CharSequence text) {
		// The count taken before adding is the new button's position; with two buttons already
		// present the new one gets 2 and is the last allowed.
		final int index = mAlertBtnsContainer.get().getChildCount();
		if (index < MAX_BUTTON_NUM) {
			// Not attaching lets the container supply layout params while returning the Button
			// itself, which is then added explicitly below.
			Button newBtn = (Button) LayoutInflater.from(getContext()).inflate(mBtnResId, mAlertBtnsContainer.get(), false);
			newBtn.setText(text);
			newBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onButtonClicked(index);
				}
			});
			mAlertBtnsContainer.get().addView(newBtn);
		}
	}
	
	/**
	 * 添加多个按钮，最多可以添加MAX_BUTTON_NUM个按钮
	 * @see #MAX_BUTTON_NUM
	 */
	public void addButtons(int... resIds) {
		for (int resId : resIds) {
			// -1 ends the loop, so addButtons(a, -1, b) adds only a.
			if (resId == -1)
				break;
			addSingleButton(getContext().getString(resId));
		}
	}
	
	/**
	 * 添加多个按钮，最多可以添加MAX_BUTTON_NUM个按钮
	 * @see #MAX_BUTTON_NUM
	 */
	public void addButtons(CharSequence...texts) {
		for (CharSequence text : texts) {
			// A null ends the loop; for the three XML button texts, a missing first text means the
			// second and third are not added.
			if (text == null)
				break;
			addSingleButton(text);
		}
	}
	
	/**
	 * 用指定多个按钮替换现有所有按钮。最多可以设置MAX_BUTTON_NUM个按钮
	 * @see #MAX_BUTTON_NUM
	 */
	public void setButtons(int... resIds) {
		// Clearing first restarts the child count, so the new buttons are numbered from 0 again.
		mAlertBtnsContainer.get().removeAllViews();
		addButtons(resIds);
	}
	
	/**
	 * 用指定多个按钮替换现有所有按钮。最多可以设置MAX_BUTTON_NUM个按钮
	 * @see #MAX_BUTTON_NUM
	 */
	public void setButtons(CharSequence... texts) {
		mAlertBtnsContainer.get().removeAllViews();
		addButtons(texts);
	}
	
	public void setOnBtnClickedListener(OnBtnClickedListener listener) {
		mBtnClickedListener = listener;
	}
	
	private void onButtonClicked(int witchBtn) {
		if (mBtnClickedListener != null) {
			mBtnClickedListener.onBtnClicked(witchBtn);
		}
	}
	
	private void init(AttributeSet attrs) {
		setOrientation(VERTICAL);
		// Must come before initView, because the YView wrappers refer to ids inside this inflated
		// layout, and initAttr then uses those wrappers.
		LayoutInflater.from(getContext()).inflate(R.layout.alert_view, this, true);
		initView();
		initAttr(attrs);
	}
	
	private void initAttr(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.AlertView);
			int leftIconId = attr.getResourceId(R.styleable.AlertView_alertLeftIcon, -1);
			int topIconId = attr.getResourceId(R.styleable.AlertView_alertTopIcon, -1);
			String alertText = attr.getString(R.styleable.AlertView_alertText);
			String btn1Text = attr.getString(R.styleable.AlertView_btn1Text);
			String btn2Text = attr.getString(R.styleable.AlertView_btn2Text);
			String btn3Text = attr.getString(R.styleable.AlertView_btn3Text);
			// -1 and 0 act as unset markers, so a color of 0 (fully transparent) is treated as if
			// the attribute were absent.
			int textSize = attr.getDimensionPixelSize(R.styleable.AlertView_alertTextSize, -1);
			int textColor = attr.getColor(R.styleable.AlertView_alertTextColor, 0);
			// Read before addButtons below, so a button layout set in XML also applies to the
			// buttons declared in XML.
			mBtnResId = attr.getResourceId(R.styleable.AlertView_btnResId, mBtnResId);
			attr.recycle();
			
			if (alertText != null)
				setAlertText(alertText);
			if (textSize != -1)
				setAlertTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			if (textColor != 0)
				setAlertTextColor(textColor);
			// Called even when both ids are -1, which leaves the text with no compound drawables.
			setAlertIcon(leftIconId, topIconId);
			addButtons(btn1Text, btn2Text, btn3Text);
		}
	}
	
	private void initView() {
		mAlertText = new YView<TextView>(this, R.id.alert_text);
		mAlertBtnsContainer = new YView<LinearLayout>(this, R.id.alert_btns_container);
	}
	
	/**
	 * Icon defaults of -1 mean no icon, matching the marker used by setAlertIcon.
	 */
	static class AlertViewParams {
		int pAlertLeftIcon = -1;
		int pAlertTopIcon = -1;
		CharSequence pAlertText;
		CharSequence[] pButtonsText;
		
		/**
		 * Icons are always reset, while buttons are appended, so applying to a view that already
		 * has buttons adds to them up to the cap.
		 */
		public void apply(AlertView alertView) {
			alertView.setAlertIcon(pAlertLeftIcon, pAlertTopIcon);
			if (pAlertText != null)
				alertView.setAlertText(pAlertText);
			if (pButtonsText != null)
				alertView.addButtons(pButtonsText);
		}
	}
	
	public static class Builder {

		private AlertViewParams mP;
		private Context mContext;
		
		public Builder(Context context) {
			mP = new AlertViewParams();
			mContext =  context;
		}
		
		public Builder setAlertLeftIcon(int resid) {
			mP.pAlertLeftIcon = resid;
			return this;
		}
		
		public Builder setAlertTopIcon(int resid) {
			mP.pAlertTopIcon = resid;
			return this;
		}
		
		public Builder setALertText(CharSequence text) {
			mP.pAlertText = text;
			return this;
		}
		
		public Builder setButtonsText(CharSequence... texts) {
			mP.pButtonsText = texts;
			return this;
		}
		
		public void apply(AlertView view) {
			mP.apply(view);
		}
		
		/**
		 * Uses the code-only constructor, so no XML attributes apply and buttons use the default
		 * alert_button layout.
		 */
		public AlertView create() {
			AlertView alertView = new AlertView(mContext);
			mP.apply(alertView);
			return alertView;
		}
	}
	
}
