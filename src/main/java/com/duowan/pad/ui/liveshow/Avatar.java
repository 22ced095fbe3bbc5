/*
 * Shows a user portrait as an ImageView, cropped to a rounded mask by getCircle. Images come from
 * a default bitmap, resource ids, files, bitmaps, numeric system portrait ids or network URLs. The
 * local paths set the image directly and clear mUseNetwrokBitmap. Network URLs go through
 * Universal Image Loader with options that name this view as both post-processor (process) and
 * displayer (display). A loaded bitmap is therefore cropped, then shown only while
 * mUseNetwrokBitmap is still set, and AvatarLoadingListener retries failed loads using the shared
 * retry counter and the last url.
 */
package com.duowan.pad.ui.liveshow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.duowan.pad.R;
import com.duowan.sdk.util.PortraitUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class Avatar extends ImageView implements BitmapProcessor, BitmapDisplayer {
    /**
     * Bitmap shown when there is no usable avatar: the built-in portrait, or the image picked by
     * setDefaultAvatarResId, which is cropped by process.
     */
    private Bitmap mDefaultAvatar;
    private int mUid;
    /**
     * True only while a network load started by setAvatarUrl may still be shown; once a local
     * source clears it, display drops the late result, so a slow download cannot overwrite a newer
     * image.
     */
    private boolean mUseNetwrokBitmap = false;
    private DisplayImageOptions mOptions = null;

    public Avatar(Context context) {
        super(context);
        mDefaultAvatar = BitmapFactory.decodeResource(getResources(),
                R.drawable.background_default_portrait);
    }

    public Avatar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (null != attrs) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.Avatar);
            // defaultSrc holds the default resource id; an unset attribute gives 0, which
            // falls back to the built-in portrait.
            setDefaultAvatarResId(ta.getResourceId(R.styleable.Avatar_defaultSrc, 0));
            setImageBitmap(mDefaultAvatar);
            ta.recycle();
        }
    }

    public int getUid() {
        return mUid;
    }

    /**
     * A uid of 0 only shows the default avatar and leaves the stored mUid unchanged.
     */
    public void setUid(int uid) {
        if (0 == uid) {
            showDefaultAvatar();
        } else {
            mUid = uid;
        }
    }

    /**
     * Unboxes, so a null uid throws NullPointerException.
     */
    public void setUid(Integer uid) {
        setUid(uid.intValue());
    }

    /**
     * 0 selects the built-in portrait, kept uncropped; any other id is decoded and cropped through
     * process. This changes only the stored default; showDefaultAvatar displays it.
     */
    public void setDefaultAvatarResId(int resId) {
        if (0 == resId) {
            mDefaultAvatar = BitmapFactory.decodeResource(getResources(),
                    R.drawable.background_default_portrait);
        } else {
            mDefaultAvatar = processResId(resId);
        }
    }

    public void showDefaultAvatar() {
        mUseNetwrokBitmap = false;
        setImageBitmap(mDefaultAvatar);
    }

    public void setAvatarResource(int resId) {
        mUseNetwrokBitmap = false;
        if (0 == resId) {
            showDefaultAvatar();
        } else {
            setImageBitmap(processResId(resId));
        }
    }

    public void setAvatarUri(Uri uri) {
        setAvatarUrl(uri.toString());
    }

    /**
     * Listener for one network load. On failure it reloads the current url into this view,
     * counting down the Avatar-wide retry field, and it resets the counter when a load completes,
     * is cancelled or runs out of retries.
     */
    public class AvatarLoadingListener implements ImageLoadingListener {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Post-decrement: starting from 2, the first failure tests 2 and retries, the second
            // tests 1 and retries, the third tests 0 and stops. One URL therefore gets at most
            // three attempts before retry is reset to 2.
            if (retry-->0) {
                // Reloads the field url, the most recent one given to setAvatarUrl, and passes
                // this same listener so the count carries on.
                ImageLoader.getInstance().displayImage(url, Avatar.this, mOptions, this);
            } else {
                retry = MAX_RETRY;
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            retry = MAX_RETRY;
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            retry = MAX_RETRY;
        }
    }

    private final int MAX_RETRY = 2;
    /**
     * Shared by all listeners of this view, so overlapping loads draw from one count.
     */
    private int retry = MAX_RETRY;
    private String url;

    /**
     * Three cases: empty text shows the default. Text that parses as a long is a system portrait
     * id: "12" shows the local portrait if PortraitUtil accepts 12, and the default otherwise.
     * Anything else is loaded from the network.
     */
    public void setAvatarUrl(final String url) {
        if (TextUtils.isEmpty(url)) {
            showDefaultAvatar();
            return;
        }

        try {
            long id = Long.valueOf(url);
            if (PortraitUtil.isPortraitIdValid(id)) {
                mUseNetwrokBitmap = false;
                setImageBitmap(getCircle(PortraitUtil.getLocalSysPortrait(id)));
            } else {
                showDefaultAvatar();
            }
            return;
        } catch (NumberFormatException e) {
            // not a system portrait id, load it as a network image
        }

        // Built once and reused: decode as RGB_565, then this view's process crops the bitmap and
        // its display decides whether to show it. getCircle draws into ARGB_8888, so the cut-off
        // corners stay transparent even though RGB_565 has no alpha.
        if (null == mOptions) {
            mOptions = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .postProcessor(this)
                    .displayer(this)
                    .build();
        }

        // url is stored for the retry in AvatarLoadingListener, and the flag must be set before
        // displayImage so that display accepts the result.
        this.url = url;
        mUseNetwrokBitmap = true;
        ImageLoader.getInstance().displayImage(url, Avatar.this, mOptions, new AvatarLoadingListener());
    }

    public void setAvatarBitmap(Bitmap b) {
        mUseNetwrokBitmap = false;
        setImageBitmap(process(b));
    }

    /**
     * If the file cannot be decoded, decodeFile gives null and getCircle returns null, so the view
     * gets a null bitmap rather than the default.
     */
    public void setAvatarPath(String path) {
        if (TextUtils.isEmpty(path)) {
            showDefaultAvatar();
        } else {
            setAvatarBitmap(BitmapFactory.decodeFile(path));
        }
    }

    /**
     * A valid id wins over url; otherwise url goes through setAvatarUrl, which may itself treat a
     * numeric url as a portrait id.
     */
    public void setAvatar(long id, String url) {
        if (PortraitUtil.isPortraitIdValid(id)) {
            setAvatarBitmap(PortraitUtil.getLocalSysPortrait(id));
        } else {
            setAvatarUrl(url);
        }
    }

    /**
     * Called by the image loader as post-processor for network loads and directly by the local
     * paths, so network and local images get the same crop.
     */
    @Override
    public Bitmap process(Bitmap bitmap) {
        return getCircle(bitmap);
    }

    private Bitmap processResId(int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        return process(bitmap);
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of source, or null for null input. An opaque rounded
     * rectangle whose corner radius is the shorter side (80 for a 120x80 image) is drawn as a
     * mask. SRC_IN then draws source only where the mask is, leaving the rest transparent.
     */
    public static Bitmap getCircle(Bitmap source) {
        if (null == source)
            return null;
        int width = source.getWidth();
        int height = source.getHeight();
        int radius = Math.min(width, height);
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        Rect srcRect = new Rect(0, 0, width, height);
        RectF dstRect = new RectF(srcRect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF000000);
        canvas.drawRoundRect(dstRect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, srcRect, dstRect, paint);
        return target;
    }

    /**
     * Image loader display callback; drops the bitmap if a local image was set after the load
     * started.
     */
    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        if (mUseNetwrokBitmap)
            imageAware.setImageBitmap(bitmap);
    }

}
