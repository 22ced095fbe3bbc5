/*
 * Displays an avatar that process can desaturate and then clip to a circle or to a small rounded
 * rectangle, depending on the gray and circle flags. The source can be a resource, a file path, a
 * bitmap, a system portrait id or a URL. URLs go through the shared ImageLoader, with this view
 * acting as both its post-processor and its displayer. Setters update the flags before processing,
 * so the flags in effect when process runs decide the look. mUseNetwrokBitmap marks whether a
 * network load is the current source, which lets late loads be ignored.
 */
package com.duowan.pad.Im;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.duowan.pad.R;
import com.duowan.sdk.util.PortraitUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

//CHECKSTYLE:OFF
public class ImAvatar extends ImageView implements BitmapProcessor, BitmapDisplayer {

	/**
	 * The decoded default image, decoded again whenever the default resource id changes.
	 */
	private Bitmap mDefaultImAvatar;
	private int mDefaultAvatarResId;
	private int mUid;
	/**
	 * True only while a URL load is the current source; display ignores finished loads while it is
	 * false.
	 */
	private boolean mUseNetwrokBitmap = false;
	/**
	 * Both flags start true, so an avatar is gray and circular until a setter changes them.
	 */
	private boolean gray = true;
	private boolean circle = true;

	public ImAvatar(Context context) {
		super(context);
		// Passing 0 selects the built-in portrait; unlike the attribute constructor, this one
		// displays nothing yet.
		setDefaultImAvatarResId(0);
	}

	public ImAvatar(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			// The Avatar styleable's defaultSrc is the default image. A missing value (0)
			// falls back to the built-in portrait.
			TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.Avatar);
			setDefaultImAvatarResId(array.getResourceId(R.styleable.Avatar_defaultSrc, 0));
			setImageBitmap(process(mDefaultImAvatar));
			array.recycle();
		}
	}

	public int getUid() {
		return mUid;
	}

	public void setUid(int uid) {
		// A zero uid shows the default image and leaves the stored uid unchanged. A nonzero uid is
		// only stored and loads nothing.
		if (uid == 0) {
			showDefaultImAvatar(gray, this.circle);
		} else {
			mUid = uid;
		}
	}

	public void setUid(Integer uid) {
		// Unboxing means a null argument throws NullPointerException.
		setUid(uid.intValue());
	}

	public void setDefaultImAvatarResId(int defaultAvatarResId) {
		if (defaultAvatarResId == 0) {
			mDefaultAvatarResId = R.drawable.background_default_portrait;
		} else {
			mDefaultAvatarResId = defaultAvatarResId;
		}
		mDefaultImAvatar = BitmapFactory.decodeResource(getResources(), mDefaultAvatarResId);
	}

	public void showDefaultImAvatar(boolean gray, boolean circle) {
		this.circle = circle;
		mUseNetwrokBitmap = false;
		this.gray = gray;
		setImageBitmap(process(mDefaultImAvatar));
	}

	public void setImAvatarResource(int resId, boolean gray) {
		mUseNetwrokBitmap = false;
		if (resId == 0) {
			showDefaultImAvatar(gray, this.circle);
		} else {
			this.gray = gray;
			setImageBitmap(processResId(resId));
		}
	}

	public void setImAvatarUri(Uri uri, boolean gray, boolean circle) {
		setAvatarUrl(uri.toString(), gray, circle);
	}

	public void setAvatarUrl(String url, boolean gray, boolean circle) {
		if (TextUtils.isEmpty(url)) {
			showDefaultImAvatar(gray, circle);
		} else {
			this.gray = gray;
			this.circle = circle;
			mUseNetwrokBitmap = true;
			// The placeholder for empty or failed loads is decoded fresh and processed with the
			// flags just set, so it matches the requested shape and color.
			Drawable defaultDrawable = new BitmapDrawable(getResources(), process(BitmapFactory.decodeResource(getResources(), mDefaultAvatarResId)));
			// The loaded bitmap is decoded as RGB_565, which uses two bytes per pixel instead of
			// four, and is cached in memory and on disc. It then passes through process as
			// post-processor and through display.
			ImageLoader.getInstance().displayImage(url, this, new DisplayImageOptions.Builder().showImageForEmptyUri(defaultDrawable)
					.showImageOnFail(defaultDrawable).bitmapConfig(Bitmap.Config.RGB_565).postProcessor(this).cacheInMemory(true).cacheOnDisc(true).displayer(this).build());
		}
	}

	public void setAvatarBitmap(Bitmap b, boolean gray, boolean circle) {
		mUseNetwrokBitmap = false;
		this.gray = gray;
		this.circle = circle;
		setImageBitmap(process(b));
	}

	public void setAvatarPath(String path, boolean gray, boolean circle) {
		if (TextUtils.isEmpty(path)) {
			showDefaultImAvatar(gray, circle);
		} else {
			setAvatarBitmap(BitmapFactory.decodeFile(path), gray, circle);
		}
	}

	public void setAvatar(long id, String url, boolean gray, boolean circle) {
		// A valid system portrait id takes priority over the URL, and the bitmap then comes from
		// PortraitUtil.getLocalSysPortrait.
		if (PortraitUtil.isPortraitIdValid(id)) {
			setAvatarBitmap(PortraitUtil.getLocalSysPortrait(id), gray, circle);
		} else {
			setAvatarUrl(url, gray, circle);
		}
	}

	@Override
	public Bitmap process(Bitmap bitmap) {
		// Desaturation runs first and clipping second, so the clipped-away areas stay transparent.
		// A null or zero-sized bitmap yields null at each step, which leaves the view with no
		// image.
		return gray ? (this.circle ? getCircle(getGray(bitmap)) : getRoundRect(getGray(bitmap))) : (this.circle ? getCircle(bitmap) : getRoundRect(bitmap));
	}

	private Bitmap processResId(int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		return process(bitmap);
	}

	/**
	 * 获取灰色Bitmap
	 * 
	 * @param source
	 *          原图
	 * @return 生成的灰色Bitmap
	 */
	public static Bitmap getGray(Bitmap source) {
		Bitmap output = null;
		if (source == null) {
			return output;
		}

		final int width = source.getWidth();
		final int height = source.getHeight();

		if (width <= 0 || height <= 0) {
			return output;
		}

		// Bitmap矩阵
		ColorMatrix cm = null;

		// 用以生成绘制灰色的Bitmap
		output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();

		cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		paint.setAntiAlias(true);
		// 绘制背景
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);

		// 绘制灰色的Bitmap
		canvas.drawBitmap(source, 0, 0, paint);

		return output;
	}

	/**
	 * 将图生成为圆形图像
	 * 
	 * @param source
	 *          原图
	 * @return 生成的圆形Bitmap
	 */
	public static Bitmap getCircle(Bitmap source) {
		Bitmap output = null;
		if (source == null) {
			return output;
		}

		final int width = source.getWidth();
		final int height = source.getHeight();

		if (width <= 0 || height <= 0) {
			return output;
		}

		// The corner radius equals the shorter side, so a square source, for example 100x100 with
		// radius 100, comes out as a full circle.
		final int round = Math.min(width, height);
		// 矩形
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);

		// 用以生成Bitmap
		output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();

		paint.setAntiAlias(true);
		// 绘制背景
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);

		// 绘制圆形
		canvas.drawRoundRect(rectF, round, round, paint);

		// 设置显示图像模式
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// 绘制Bitmap圆形区域
		canvas.drawBitmap(source, rect, rectF, paint);

		return output;
	}

	/**
	 * 该方法完成了Bitmap圆角处理
	 * 
	 * @param source
	 *          原图
	 * @return 生成的带圆角的Bitmap
	 */
	public static Bitmap getRoundRect(Bitmap source) {
		Bitmap output = null;
		if (source == null) {
			return output;
		}

		final int width = source.getWidth();
		final int height = source.getHeight();

		if (width <= 0 || height <= 0) {
			return output;
		}

		// A fixed corner radius of 8 pixels, whatever the bitmap size.
		final int round = 8;

		// 矩形
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);

		// 用以生成Bitmap
		output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();

		paint.setAntiAlias(true);
		// 绘制背景
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);

		// 绘制圆角矩形
		canvas.drawRoundRect(rectF, round, round, paint);

		// 设置显示图像模式
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// 绘制Bitmap圆角矩形区域
		canvas.drawBitmap(source, rect, rectF, paint);

		return output;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		// Ignores a finished network load once a local source has replaced it, so a slow download
		// cannot overwrite a newer image.
		if (mUseNetwrokBitmap) {
			imageAware.setImageBitmap(bitmap);
		}
	}
}
