package com.duowan.ark.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * An image view that loads its picture from a URL in the background.
 */
public class AsyncImageView extends ImageView {

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the image at the URL (http, file, assets, drawable, as the image loader takes them);
     * an empty URL clears the view.
     */
    public void setImageURI(String url) {
        if (url == null || url.length() == 0) {
            ImageLoader.getInstance().cancelDisplayTask(this);
            setImageDrawable(null);
        } else {
            ImageLoader.getInstance().displayImage(url, this);
        }
    }
}
