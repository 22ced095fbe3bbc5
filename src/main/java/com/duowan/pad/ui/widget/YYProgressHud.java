/*
 * Shows a spinning indicator with an optional message below it, laid out as a centered vertical
 * LinearLayout. Each constructor inflates progress_hud into this view, finds the spinner and
 * message views, then applies the XML message attribute. The spinner's frame animation runs only
 * while the reported visibility is VISIBLE.
 */
package com.duowan.pad.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.pad.R;

public class YYProgressHud extends LinearLayout {

    private ImageView mSpinnerImage;
    private TextView mMessage;

    public YYProgressHud(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public YYProgressHud(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public YYProgressHud(final Context context) {
        super(context);
        init(null);
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        // The null check covers calls that arrive before init has found the spinner. The spinner's
        // background must be an AnimationDrawable or the cast fails.
        if (mSpinnerImage != null) {
            AnimationDrawable spinner = (AnimationDrawable) mSpinnerImage.getBackground();
            if (visibility == View.VISIBLE) {
                spinner.start();
            } else {
                spinner.stop();
            }
        }
    }

    public void setMessage(final CharSequence message) {
        mMessage.setText(message);
        textChanged();
    }

    public void setMessage(final int resid) {
        mMessage.setText(resid);
        textChanged();
    }

    private void textChanged() {
        // An empty message is set to GONE, so it takes no space under the spinner.
        if (mMessage.getText().length() == 0) {
            mMessage.setVisibility(View.GONE);
        } else {
            mMessage.setVisibility(View.VISIBLE);
        }
    }

    private void init(final AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Attached to this view, so the spinner and message views can be found right after.
        LayoutInflater.from(getContext()).inflate(R.layout.progress_hud, this, true);
        initViews();
        initAttrs(attrs);
    }

    private void initAttrs(final AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.YYProgressHud);

            // A missing attribute gives null, which TextView shows as empty text, so the message
            // starts hidden.
            String message = array.getString(R.styleable.YYProgressHud_message);
            setMessage(message);

            array.recycle();
        }
    }

    private void initViews() {
        mSpinnerImage = (ImageView) findViewById(R.id.spinner_image);
        mMessage = (TextView) findViewById(R.id.message);
    }
}
