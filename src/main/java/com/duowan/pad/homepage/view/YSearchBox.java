/*
 * The constructor builds the field and both buttons in code and wires all their events. The
 * listener fields may stay null and each call site checks them. The search button and any editor
 * action both go through search, which hides the keyboard before passing on the text. A
 * TextWatcher shows the clear button only while there is text and forwards each change.
 * clearSearchState turns that forwarding off for its own reset.
 */
package com.duowan.pad.homepage.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.pad.R;
import com.duowan.pad.ui.utils.UIUtils;

/**
 * A search field with a clear and a search button. The search button or the keyboard's search key
 * hands the text to the OnSearchListener; each edit goes to the OnTextChangedListener; the clear
 * button empties the field and tells the OnClearListener.
 */
public class YSearchBox extends LinearLayout {

    public interface OnSearchListener {
        void onSearch(String text);
    }

    public interface OnTextChangedListener {
        void onTextChangedListener(String newText);
    }

    public interface OnClearListener {
        void onClear();
    }

    private EditText mEdit;
    private ImageButton mClear;
    private OnSearchListener mOnSearchListener;
    private OnTextChangedListener mOnTextChangedListener;
    private OnClearListener mOnClearListener;

    public YSearchBox(Context context) {
        this(context, null);
    }

    public YSearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mEdit = new EditText(context);
        mEdit.setSingleLine(true);
        mEdit.setHint(R.string.search);
        mEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Width 0 with weight 1 gives the field all the width the two buttons leave.
        addView(mEdit, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        mClear = new ImageButton(context);
        mClear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // The field starts empty, so the clear button starts hidden; afterTextChanged shows it
        // once there is text.
        mClear.setVisibility(View.GONE);
        addView(mClear, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageButton search = new ImageButton(context);
        search.setImageResource(android.R.drawable.ic_menu_search);
        search.setContentDescription(context.getString(R.string.search));
        addView(search, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        mClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText runs afterTextChanged first, so the text listener hears "" and the
                // button hides before onClear is called.
                mEdit.setText("");
                if (mOnClearListener != null) {
                    mOnClearListener.onClear();
                }
            }
        });
        mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every action id runs a search, not only the search key; returning true keeps the
                // default handling from running too.
                search();
                return true;
            }
        });
        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "a" shows the button, deleting it hides it again.
                mClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                if (mOnTextChangedListener != null) {
                    mOnTextChangedListener.onTextChangedListener(s.toString());
                }
            }
        });
    }

    private void search() {
        // The keyboard is hidden even when no listener is set; the text is passed as it is, empty
        // or not, without trimming.
        UIUtils.hideKeyboard(mEdit);
        if (mOnSearchListener != null) {
            mOnSearchListener.onSearch(mEdit.getText().toString());
        }
    }

    public void setOnSearchListener(OnSearchListener listener) {
        mOnSearchListener = listener;
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        mOnTextChangedListener = listener;
    }

    public void setOnClearListener(OnClearListener listener) {
        mOnClearListener = listener;
    }

    /**
     * Empties the field and puts the keyboard away, without telling the listeners.
     */
    public void clearSearchState() {
        // Taking the listener out around setText keeps afterTextChanged from forwarding the empty
        // text, while it still hides the clear button; onClear is not called either.
        OnTextChangedListener listener = mOnTextChangedListener;
        mOnTextChangedListener = null;
        mEdit.setText("");
        mOnTextChangedListener = listener;
        // Focus is dropped as well, so the field no longer has the cursor after the keyboard is
        // put away.
        mEdit.clearFocus();
        UIUtils.hideKeyboard(mEdit);
    }
}
