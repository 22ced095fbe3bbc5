/*
 * Shows chat texts as scrolling danmaku rows over the screen. The view stacks one fixed-height
 * FrameLayout track for each row that fits the screen height, and a static handler receives
 * batches of strings to place on free tracks. Each text is stripped of gif and default smile codes
 * and dropped if longer than 50 characters. It is then drawn in a StrokeTextView and slid from the
 * right edge past the left edge by a TranslateAnimation, after which a listener removes it. Each
 * Track records when it may take its next text, so a new text never starts on a row before the
 * previous one has fully entered the screen. The mode in the static elasticScreenType is read from
 * SharedPreferences on construction and written back when the view leaves the window.
 */
package com.duowan.pad.liveroom.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.pad.LiveShowApp;
import com.duowan.pad.R;
import com.duowan.pad.base.smile.DefaultSmile;
import com.duowan.pad.splash.SplashActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * 渐进弹幕
 */
public class ElasticScreen extends LinearLayout {
	private Context context;
	private List<Track> TrackList = new ArrayList<Track>(); // 渐进弹幕的每行相关信息
	private int screenWidth;
	private int screenHeigh;
	private FrameLayout parent;
	/**
	 * Static, so each new instance's init replaces it and senders reach only the latest instance;
	 * releaseHandler sets it to null.
	 */
	public static Handler handler;
	private Icallback mIcallback;

	public ElasticScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public ElasticScreen(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public ElasticScreen(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	/**
	 * Reads the saved mode and builds the tracks before the handler is published, so no message
	 * can be handled while TrackList is still empty.
	 */
	private void init() {
		readElasticScreenType();
		initView();
		initHandler();

	}

	/**
	 * 0 makes the handler ignore texts, 2 limits rows to the middle-to-lower range, and any other
	 * value uses every row; 1 is also the value read when nothing is saved.
	 */
	public static int elasticScreenType = 1; // 渐进弹幕类型

	/**
	 * 初始化布局 根据屏幕大小来分配弹幕文本在容器中的位置
	 * */
	private void initView() {
		screenWidth = SplashActivity.screenWidth;
		screenHeigh = SplashActivity.screenHeigh;
		int trackHight = calTextPixHeight(getResources().getDimension(
				R.dimen.elastic_screen_textsize));
		int trackMargin = (int) getResources().getDimension(R.dimen.ndp_15);
		int margin = (int) getResources().getDimension(R.dimen.ndp_10);
		// Rows that fit between the top and bottom margins, rounded down: an 800 px height with a
		// 10 px margin, 30 px rows and 15 px gaps gives (800 - 20) / 45 = 17 tracks.
		int trackCount = (screenHeigh - margin * 2) / (trackHight + trackMargin);

		this.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.setMargins(0, margin, 0, margin);
		this.setLayoutParams(params);

		for (int i = 0; i < trackCount; i++) {
			FrameLayout tmp = new FrameLayout(context);

			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, trackHight);
			param.setMargins(0, 0, 0, trackMargin);
			tmp.setLayoutParams(param);
			this.addView(tmp);
			Track track = new Track();
			track.flayout = tmp;
			// Set to the creation time, so every track counts as free once the handler runs.
			track.endTextShowScreenTime = System.currentTimeMillis();
			track.trackID = i;
			TrackList.add(track);
		}

	}

	/**
	 * 初始化handler
	 * */
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// what 1 carries an ArrayList<String> of texts in obj; what 2 closes the display.
				if (msg.what == 1) {
					if (elasticScreenType != 0) {
						List<String> l = (ArrayList<String>) msg.obj;
						Iterator<String> iterator = l.iterator();
						while (iterator.hasNext()) {
							String text = iterator.next();
							text = filterGifSmile(text); // 过滤gif表情
							text = filterDefaultSmile(text); // 过滤通用表情

							if (fliterElasticScreenText(text)) {
								if (TrackList != null && TrackList.size() > 0) {
									Random random = new Random();
									int repeat = 0;
									// Each text gets at most repeatMax random picks; if none lands
									// on a free track, the text is dropped, not queued.
									int repeatMax = TrackList.size();
									while (true) {
										int sel = 0;// 行数索引
										switch (elasticScreenType) {
										case 2: // 下半屏模式
											// With 10 tracks, (10 - 1) / 2 = 4, so sel falls in
											// 4..7 and only 4 picks are tried.
											sel = random.nextInt((TrackList.size() - 1) / 2)
													+ (TrackList.size() - 1) / 2;
											repeatMax = (TrackList.size() - 1) / 2;
											break;
										default: // 全屏模式等其他，弹幕出现在全屏范围内
											sel = random.nextInt(TrackList
													.size());
											break;
										}

										// 找到可用轨道

										if (repeat < repeatMax) {
											// A track is free once its busy-until time is in the
											// past.
											if (TrackList.get(sel).endTextShowScreenTime < System
													.currentTimeMillis()) {
												int animationTime = (random
														.nextInt(2) + 8) * 1000; // 弹幕运行时间为8s或9s
												int textPixLength = calTextPixLength(
														text,
														getResources()
																.getDimension(
																		R.dimen.elastic_screen_textsize));
												StrokeTextView t = new StrokeTextView(
														context);
												t.init(2,getResources().getColor(R.color.black));
												t.setText(text);
												t.setTextSize(px2sp(
														context,
														getResources()
																.getDimension(
																		R.dimen.elastic_screen_textsize)));
												t.setTextColor(getResources()
														.getColor(R.color.white));
												t.setShadowLayer(1.4f, 0, 0,
														getResources().getColor(R.color.black));

												// Starts at x = screenWidth, just past the right
												// edge, and ends at minus twice the text width, so
												// the text has fully left on the left side.
												TranslateAnimation animation = new TranslateAnimation(
														screenWidth, -(textPixLength * 2),
														0, 0);
												animation
														.setDuration(animationTime);
												animation
														.setAnimationListener(new DeleteAnimationListener(
																t,
																TrackList
																		.get(sel)));
												TrackList.get(sel).flayout
														.addView(t);
												// The busy-until time set next is how long the
												// animation takes to move textPixLength pixels, plus
												// 500 ms. Only then has the tail of the text entered
												// the screen. For example, a 200 px text on a 1000
												// px screen over 8000 ms gives 200 / 1400 * 8000 ≈
												// 1142 ms, plus 500 = 1642 ms.
												t.startAnimation(animation);
												// 更新轨道信息
												TrackList
														.get(sel).endTextShowScreenTime = (long) ((float) textPixLength
														/ (screenWidth + textPixLength * 2)
														* animationTime) + 500 + System
														.currentTimeMillis();
												break;
											}
											repeat++;
										} else {
											break;
										}

									}
								}
							}
						}
					}

				} else if (msg.what == 2) {
					// finish detaches the view before the callback is told.
					finish();
					if (mIcallback != null) {
						mIcallback.onQuitFullScreen();
					}
				}
			}
		};
	}

	@Override
	protected void onDetachedFromWindow() {
		// Persists the current mode each time the view leaves the window.
		saveElasticScreenType();
		super.onDetachedFromWindow();
	}

	/**
	 * 过滤文本，满足条件的才能存入
	 */
	private boolean fliterElasticScreenText(String text) {
		// Length is counted after smile codes are removed; exactly 50 characters still pass.
		if (text.length() <= 50) {
			return true;
		}
		return false;
	}

	/**
	 * 返回字体显示所需要的像素高度
	 */
	private int calTextPixHeight(float textSize) {
		Paint paintName = new Paint();
		paintName.setTextSize(textSize);
		Paint.FontMetrics fm = paintName.getFontMetrics();
		// Height from the top of the tallest glyph down to the descent, rounded up, plus 2 px.
		return (int) Math.ceil(fm.descent - fm.top) + 2;
	}

	/**
	 * 返回字体显示所需要的像素长度
	 */
	private int calTextPixLength(String text, float textSize) {
		Paint paintHead = new Paint();
		paintHead.setTextSize(textSize);
		return getTextWidth(paintHead, text);
	}

	private int getTextWidth(Paint paint, String str) {
		int iRet = 0;
		if (str != null && str.length() > 0) {
			int len = str.length();
			float[] widths = new float[len];
			paint.getTextWidths(str, widths);
			for (int j = 0; j < len; j++) {
				// Each glyph width is rounded up before summing, so the total can exceed the exact
				// width by up to one pixel per character; null or empty text gives 0.
				iRet += (int) Math.ceil(widths[j]);
			}
		}
		return iRet;
	}

	/*
	 * 过滤GIF表情 gif表情 的表示 [:8] 即以"[:"开始 以 "]"结束
	 */
	private String filterGifSmile(String text) {
		String PREFIX = "[:"; // 过滤标识"[:"
		String SUFFIX = "]"; // 过滤标识"]"
		int start = 0;
		// Each "[:" through the next "]" is cut out, so "hi[:8]yo" becomes "hiyo"; a "[:" with no
		// later "]" ends the scan and stays in the text.
		start = text.indexOf(PREFIX, start); // 返回开始位置
		while (start != -1) {

			int end = text.indexOf(SUFFIX, start); // 返回结束位置
			if (end == -1) {
				break;
			}
			if (start == 0) {
				text = text.substring(end + 1);

			} else {
				text = text.substring(0, start) + text.substring(end + 1);
			}

			// Searches again from the same index, because the removal shifted the following text
			// into that position.
			start = text.indexOf(PREFIX, start);
		}
		return text;
	}

	/*
	 * 过滤普通表情 普通表情 的表示 /{mm } 即以 "/{" + 一个tag 开始 以 "}"结束
	 */
	private String filterDefaultSmile(String text) {
		String PREFIX = "/{"; // 过滤标识"/{"
		int MAX_LEN = 5; // 标签的最大长度(5)
		int MIN_LEN = 4; // 标签取值为"/{"+ 一个非汉字(1) + "}" 的最小长度（4）
		int start = 0;
		start = text.indexOf(PREFIX, start); // 返回开始位置
		while (start != -1) {
			// 未匹配到表情时只去掉"/{"
			int length = PREFIX.length();
			// Tries the 4- and 5-character substrings that start at "/{". The first one
			// DefaultSmile returns a span for is removed; otherwise only "/{" itself is cut.
			// Candidates running past the end are skipped, so "a/{x" becomes "ax".
			for (int len = MIN_LEN; len <= MAX_LEN && start + len <= text.length(); len++) {
				String key = text.substring(start, start + len);
				String emoji = key;
				ImageSpan span = DefaultSmile.getImageSpan(context, emoji, 0);
				if (span != null) {
					length = len;
					break;
				}
				else{
					length = PREFIX.length();
				}
			}

			if (start == 0) {
				text = text.substring(start + length);
			} else {
				text = text.substring(0, start) + text.substring(start + length);
			}

			start = text.indexOf(PREFIX, start);
		}
		return text;
	}

	/**
	 * 将 px 值转换为 sp 值
	 */
	private int px2sp(Context context, float pxValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		// Rounds to the nearest whole value: 30 px at scaledDensity 1.5 gives 20, which
		// TextView.setTextSize reads as sp.
		return (int) (pxValue / fontScale + 0.5f);
	}

	/**
	 * 清空上一次的显示弹幕
	 */
	private void removeTrackTextView() {
		Iterator<Track> iterator = TrackList.iterator();
		while (iterator.hasNext()) {
			Track track = iterator.next();
			track.flayout.removeAllViews();
		}
	}

	/**
	 * 弹幕显示到全屏版视图中
	 */
	public void showToParentView() {
		if (parent != null) {
			// Clears texts left from the last showing, and detaches the view from any current
			// parent first, because a view can have only one parent.
			removeTrackTextView();
			if (this.getParent() != null) {
				ViewGroup vp = (ViewGroup) this.getParent();
				vp.removeView(this);
			} 

			parent.addView(this);
		}
	}

	public void finish() {
		// Does nothing unless the view is attached and setParent has supplied a container.
		if (this.getParent() == null || parent == null) {
			return;
		}
		parent.removeView(this);
		removeTrackTextView();

	}

	/**
	 * One row: its container, its index and the time in ms after which it may start a new text.
	 */
	class Track {
		long endTextShowScreenTime;
		int trackID;
		FrameLayout flayout;
	}

	/**
	 * 动画结束后，将弹幕文本从所在轨道中移除
	 */
	class DeleteAnimationListener implements Animation.AnimationListener {
		TextView t;
		Track track;

		public DeleteAnimationListener(TextView t, Track track) {
			this.t = t;
			this.track = track;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (track != null && t != null) {
				// Posts the removal instead of doing it inside the animation callback, so the
				// track's child list changes only after the callback returns.
				LiveShowApp.gMainHandler.post(new Runnable() {
					@Override
					public void run() {
						track.flayout.removeView(t);
					}
				});
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/* 释放句柄 */
	public static void releaseHandler() {
		handler = null;
	}

	/**
	 * 设置渐进弹幕的父视图
	 */
	public void setParent(FrameLayout parent) {
		this.parent = parent;
	}

	public void setIcallback(Icallback callback) {
		this.mIcallback = callback;
	}

	/**
	 * 保存弹幕类型
	 */
	private void saveElasticScreenType() {
		// Same preference file and key that readElasticScreenType reads; commit writes
		// synchronously.
		SharedPreferences appInfo = LiveShowApp.gContext.getSharedPreferences(
				"elasticscreentype", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = appInfo.edit();
		editor.putInt("type", elasticScreenType);
		editor.commit();
	}

	/**
	 * 读取弹幕类型
	 */
	private void readElasticScreenType() {
		SharedPreferences appInfo = getContext().getSharedPreferences(
				"elasticscreentype", Context.MODE_PRIVATE);
		elasticScreenType = appInfo.getInt("type", 1);
	}

	/**
	 * Notified after a what-2 message has closed the display.
	 */
	public interface Icallback {
		public void onQuitFullScreen();
	}
}
