/*
 * Wraps a TextView so that, after every text edit, each filter from the factory marks up the
 * edited text and then every registered extra TextWatcher is notified. The wrapper registers one
 * internal watcher on the view at construction and fans its callbacks out to its own watcher set.
 * A filter listener set here is pushed into every filter of the factory, so the factory must be
 * set before the text changes or the listener is set.
 */
package com.duowan.pad.Im.richtext;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class RichTextWrapper {
	private Object extra;
	private TextView mView;
	private RichTextFilterFactory mFactory;
	private RichTextFilterFactory.IRichTextFilterListener richTextFilterListener;

	private TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			for (TextWatcher watcher : mWatchers) {
				watcher.onTextChanged(s, start, before, count);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			for (TextWatcher watcher : mWatchers) {
				watcher.beforeTextChanged(s, start, count, after);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Filters run before the extra watchers, so those watchers already see the spans the
			// filters added to s.
			if (mFactory.getFilters() != null) {
				for (RichTextFilterFactory.IRichTextFilter filter : mFactory
						.getFilters()) {
					filter.filter(RichTextWrapper.this, s);
				}
			}
			for (TextWatcher watcher : mWatchers) {
				watcher.afterTextChanged(s);
			}
		}
	};

	/**
	 * A HashSet: adding the same watcher twice registers it once, and the call order among
	 * watchers is not defined.
	 */
	private Set<TextWatcher> mWatchers = new HashSet<TextWatcher>();

	public RichTextWrapper(TextView tv) {
		mView = tv;
		mView.addTextChangedListener(mWatcher);
	}

	public void setExtra(Object extra) {
		this.extra = extra;
	}

	public Object getExtra() {
		return extra;
	}

	public void addTextChangedListener(TextWatcher watcher) {
		mWatchers.add(watcher);
	}

	public void setText(CharSequence text) {
		mView.setText(text);
	}

	public void setText(int resId) {
		mView.setText(resId);
	}

	/**
	 * Formatting uses the default locale.
	 */
	public void setText(String format, Object... params) {
		mView.setText(String.format(format, params));
	}

	public void setText(int resId, Object... params) {
		setText(mView.getContext().getString(resId), params);
	}

	/**
	 * You can change the properties of the Spannable, which will affect the
	 * TextView's UI.
	 */
	public Spannable getText() {
		// Returns null when the view holds non-Spannable text, so callers must check before
		// changing spans.
		CharSequence cs = mView.getText();
		if (cs instanceof Spannable) {
			cs = (Spannable) cs;
		} else {
			cs = null;
		}
		return (Spannable) cs;
	}

	public void setVisibility(int visibility) {
		mView.setVisibility(visibility);
	}

	public Context getContext() {
		return mView.getContext();
	}

	public TextView getTextView() {
		return mView;
	}

	private void init() {
	}

	private Pattern getPatternForTags(String beginTag, String endTag) {
		return Pattern.compile(convertTagToReg(beginTag)
				+ convertTagToReg(endTag));
	}

	private static String convertTagToReg(String tag) {
		return tag.replace("[", "\\[").replace("]", "\\]");
	}

	public void setRichTextFilterFactory(RichTextFilterFactory factory) {
		mFactory = factory;
	}

	public RichTextFilterFactory.IRichTextFilterListener getRichTextFilterListener() {
		return richTextFilterListener;
	}

	public void setRichTextFilterListener(
			RichTextFilterFactory.IRichTextFilterListener listener) {
		// Overwrites any listener each filter already had, such as one set by TextFilterBuilder.
		this.richTextFilterListener = listener;
		if (mFactory.getFilters() != null) {
			for (RichTextFilterFactory.IRichTextFilter filter : mFactory
					.getFilters()) {
				filter.setListener(listener);
			}
		}
	}
}
