/*
 * Draws a circular avatar picture inside an optional ring that can show a progress arc, and
 * animates that ring by itself while progress display is on. The picture comes from a layout
 * attribute or the default drawable, from a numeric portrait id resolved through PortraitUtil, or
 * from a URL fetched with Universal Image Loader. The loader's listener installs a result only if
 * it still matches the latest requested url. setDisplayProgress starts or stops a Handler loop
 * that runs a CountDownTimer once per interval, nudging lastProgress toward random targets through
 * setProgress. Every change ends in postInvalidate so onDraw repaints.
 */
package com.duowan.pad.ui.liveshow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.duowan.ark.module.ModuleCenter;
import com.duowan.pad.R;
import com.duowan.sdk.util.PortraitUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class MicAvatar extends View {
	/**
	 * 画笔
	 */
	private Paint paint;
	/**
	 * 圆形的颜色
	 */
	private int roundColor;//大圆
	/**
	 * 圆形进度的颜色
	 */
	private int roundProgressColor;
	/**
	 * 圆形轮廓的宽度
	 */
	private float roundWidth;
	/**
	 * 进度的最大值
	 */
	private int max;

	/**
	 * 当前进度
	 */
	private int progress = 70;
	/**
	 * 是否显示进度圆环
	 */
	private boolean displayProgress = false;
	/**
	 * 进度的风格，实心或者空心
	 */
	private int style;

	/**
	 * Values of the style attribute read in the constructor; any other value draws only the
	 * background ring in onDraw.
	 */
	public static final int STROKE = 0;
	public static final int FILL = 1;
	/**
	 * 头像
	 */
	private Bitmap MicAvatarBitmap;
	private int avatarResId;
	/**
	 * Built on the first URL load and reused for later loads and retries.
	 */
	private DisplayImageOptions mOptions = null;
	/**
	 * Latest requested avatar url; the loading listener compares each finished load against it and
	 * drops those that no longer match.
	 */
	private String url;
	/**
	 * Timer of the current animation cycle, cancelled when the next cycle starts so only one of
	 * them ticks at a time.
	 */
	private CountDownTimer mCDTimer;
	private Handler handler;
	private Runnable runnable;

	public MicAvatar(Context context) {
		super(context);
		paint = new Paint();
		MicAvatarBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.background_default_portrait);
		init();
	}

	/**
	 * Ticks per cycle, and also the divisor that sets how far each tick moves lastProgress toward
	 * its random target.
	 */
	private int freshCount = 10;

	public MicAvatar(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs == null) {
			init();
			return;
		}
		paint = new Paint();
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.MicAvatar);
		// 获取自定义属性和默认值
		roundColor = typedArray.getColor(R.styleable.MicAvatar_roundColor, Color.RED);
		roundProgressColor = typedArray.getColor(R.styleable.MicAvatar_roundProgressColor, Color.GREEN);
		roundWidth = typedArray.getDimension(R.styleable.MicAvatar_roundWidth, 5);
		max = typedArray.getInteger(R.styleable.MicAvatar_max, 100);
		style = typedArray.getInt(R.styleable.MicAvatar_style, 0);
		avatarResId = typedArray.getResourceId(R.styleable.MicAvatar_ImageSrc, 0);

		if (avatarResId == 0) {
			MicAvatarBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.background_default_portrait);
		} else {
			MicAvatarBitmap = BitmapFactory.decodeResource(getResources(),
					avatarResId);
		}

		typedArray.recycle();

		init();
	}

	/**
	 * Length in milliseconds of one animation cycle and the delay between cycles.
	 */
	private int interval = 1000;

	private void init() {
		// The runnable below posts itself back onto this handler, so the animation runs on the
		// looper of the thread that built the view.
		handler = new Handler();

		// 每个周期内以随机值逐步刷新进度
		runnable = new Runnable() {
			@Override
			public void run() {
				if (mCDTimer != null) {
					mCDTimer.cancel();
				}

				// One 1000 ms cycle ticking every 1000 / 10 = 100 ms. Each tick moves lastProgress
				// a tenth of the way toward a fresh random value in 0..max-1: from 0 with a draw
				// of 55, dif is 55 and lastProgress becomes 5. Integer division means a gap
				// smaller than freshCount in either direction leaves it unchanged.
				mCDTimer = new CountDownTimer(interval, interval / freshCount) {
					@Override
					public void onTick(long millisUntilFinished) {
						int progress = (int) (Math.random() * max);
						int dif = progress - lastProgress;
						lastProgress += dif / freshCount;
						setProgress(lastProgress);
					}

					@Override
					public void onFinish() {
					}
				};
				
				mCDTimer.start();
				
				// Re-posting here keeps the loop running until setDisplayProgress(false) removes
				// the callback.
				handler.postDelayed(runnable, interval);
			}
		};

		// 使用软件图层绘制
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Everything is laid out on a square whose side is the view width, and the height is not
	 * consulted. The software layer set in init lets clipPath below work, because hardware
	 * acceleration lacks clipPath before API 18.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int centre = getWidth() / 2; // 获取圆心的x坐标
		// 画圆（背景圆）
		if (displayProgress) {
			// Half the stroke width is subtracted so the ring's outer edge touches the view edge.
			int radius = (int) (centre - roundWidth / 2); // 圆环的半径
			paint.setColor(roundColor); // 设置圆环的颜色
			paint.setStyle(Paint.Style.STROKE); // 设置空心
			paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
			paint.setAntiAlias(true); // 消除锯齿
			canvas.drawCircle(centre, centre, radius, paint); // 画出圆环
			// 画圆弧 ，画圆环的进度
			paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
			paint.setColor(roundProgressColor); // 设置进度的颜色
			RectF oval = new RectF(centre - radius, centre - radius, centre
					+ radius, centre + radius); // 用于定义的圆弧的形状和大小的界限

			switch (style) {
			case STROKE: {
				paint.setStyle(Paint.Style.STROKE);
				// A negative sweep runs counterclockwise from the 3 o'clock position: progress 70
				// with max 100 sweeps -252 degrees. Multiplying before dividing keeps integer
				// precision.
				canvas.drawArc(oval, 0, -360 * progress / max, false, paint); // 根据进度画圆弧
				break;
			}
			case FILL: {
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				if (progress != 0) {
					// With useCenter true the arc becomes a filled wedge; zero progress draws
					// nothing.
					canvas.drawArc(oval, 0, -360 * progress / max, true, paint); // 根据进度画圆弧
				}
				break;
			}
			}
		}

		paint.setColor(android.graphics.Color.BLACK);
		paint.setAntiAlias(true); // 消除锯齿

		// Clipping to a circle inside the ring crops the square bitmap to a disc, so the avatar
		// never covers the ring.
		Path path = new Path();
		path.addCircle(centre, centre, centre - roundWidth, Path.Direction.CW);// 顺时针方向
		canvas.clipPath(path);
		Rect rect = new Rect(0, 0, MicAvatarBitmap.getWidth(),
				MicAvatarBitmap.getHeight());
		// The whole bitmap is scaled into this inset square, whatever its own size or aspect
		// ratio.
		RectF rectf = new RectF(roundWidth, roundWidth, centre * 2 - roundWidth,
				centre * 2 - roundWidth);
		canvas.drawBitmap(MicAvatarBitmap, rect, rectf, paint);

	}

	/**
	 * An empty url restores the attribute image or the default portrait, a string that parses as a
	 * long is taken as a portrait id, and anything else is fetched from the network. url is stored
	 * first so listeners of earlier loads stop matching.
	 */
	public void setAvatarUrl(String url) {
		this.url = url;
		if (TextUtils.isEmpty(url)) {
			if (avatarResId == 0) {
				MicAvatarBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.background_default_portrait);
			} else {
				MicAvatarBitmap = BitmapFactory.decodeResource(getResources(),
						avatarResId);
			}
			postInvalidate();
		} else {
			try {
				// A value such as "12abc" throws NumberFormatException here and is therefore
				// loaded as a URL.
				long sysID = Long.valueOf(url);
				if (PortraitUtil.isPortraitIdValid(sysID)) {
					MicAvatarBitmap = PortraitUtil.getLocalSysPortrait(sysID);
					postInvalidate();
				} else {
					// A numeric value that fails the id check falls back to the same local image
					// as an empty url.
					if (avatarResId == 0) {
						MicAvatarBitmap = BitmapFactory.decodeResource(
								getResources(),
								R.drawable.background_default_portrait);
					} else {
						MicAvatarBitmap = BitmapFactory.decodeResource(
								getResources(), avatarResId);
					}
					postInvalidate();

				}
			} catch (NumberFormatException e) {
				// RGB_565 uses half the memory per pixel of ARGB_8888 but has no alpha; results
				// are cached in memory and on disc.
				if (mOptions == null) {
					mOptions = new DisplayImageOptions.Builder()
							.bitmapConfig(Bitmap.Config.RGB_565)
							.cacheInMemory(true).cacheOnDisc(true).build();
				}
				final String loadUrl = url;
				// The load is started through ModuleCenter.runAsync, and its outcome arrives in
				// MicAvatarLoadingListener.
				ModuleCenter.runAsync(new Runnable() {
					@Override
					public void run() {
						ImageLoader.getInstance().loadImage(loadUrl, mOptions,
								new MicAvatarLoadingListener());

					}
				});
			}
		}
	}
	
	public void setAvatar(long sysId, String url) {
		if (PortraitUtil.isPortraitIdValid(sysId)) {
			// Clearing url makes any in-flight network load fail the listener's match, so it can't
			// overwrite this portrait.
			this.url = null;
			MicAvatarBitmap = PortraitUtil.getLocalSysPortrait(sysId);
			postInvalidate();
		} else {
			setAvatarUrl(url);
		}
	}

	/**
	 * Callbacks for one network load; each checks the delivered uri against the current url field
	 * before acting.
	 */
	public class MicAvatarLoadingListener implements ImageLoadingListener {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			if (!TextUtils.equals(imageUri, url)) {
				return;
			}
			// A failure for the current url starts another load with a fresh listener, and this
			// repeats as long as url is unchanged and loads keep failing.
			ImageLoader.getInstance().loadImage(url, mOptions,
					new MicAvatarLoadingListener());

		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (!TextUtils.equals(imageUri, url)) {
				return;
			}
			// Only the bitmap reference is swapped; postInvalidate lets this run off the UI
			// thread.
			MicAvatarBitmap = loadedImage;
			postInvalidate();

		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}

	}

	public synchronized int getMax() {
		return max;
	}

	/**
	 * 设置进度的最大值
	 * 
	 * @param max
	 */
	public synchronized void setMax(int max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	/**
	 * 获取进度.需要同步
	 * 
	 * @return
	 */
	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步 刷新界面调用postInvalidate()能在非UI线程刷新
	 * 
	 * @param progress
	 */

	public synchronized void setProgress(int progress) {
		// Negative values throw. Values above max are clamped, so 150 with max 100 stores 100.
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;
			postInvalidate();
		}
	}

	private int lastProgress = 0;

	/**
	 * Repeating the current state returns early, so the loop is never posted twice. Turning it on
	 * waits one interval before the first cycle, and turning it off removes the pending cycle and
	 * redraws without the ring.
	 */
	public synchronized void setDisplayProgress(boolean display) {
		if (displayProgress == display) {
			return;
		}

		displayProgress = display;
		if (displayProgress) {
			handler.postDelayed(runnable, interval);
		} else {
			handler.removeCallbacks(runnable);
			postInvalidate();
		}
	}

}
