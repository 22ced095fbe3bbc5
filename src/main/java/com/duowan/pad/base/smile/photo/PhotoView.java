/*
 * A frame layout that shows one zoomable photo with a loading spinner and a save button. showImage
 * loads the photo by URL through the shared Universal Image Loader and sets up every handler. A
 * tap on the image goes to the click listener. A failed load notifies the failure listener and
 * hides the spinner. A successful load hides the spinner and shows the save button when saving is
 * enabled. Pressing save writes the shown bitmap into the media store, renames the created file
 * with a timestamp, and reports the new path or a failure to the save listener.
 */
package com.duowan.pad.base.smile.photo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.duowan.pad.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.yy.androidlib.util.apache.StringUtils;
import com.yy.androidlib.util.logging.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoView extends FrameLayout {

	public static final String KEY_IMAGES = "com.duowan.mobile.KEY_IMAGES";
	/**
	 * Shared load options: decoded bitmaps are cached in memory only, never on disk. They are
	 * decoded as RGB_565 (two bytes per pixel) and scaled to the target view size.
	 */
	public static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.cacheOnDisc(false)
			.build();

	private ZoomImageView zoomImageView;
	private ProgressBar pbLoading;
	private ImageView ivSave;

	private OnLoadingFailedListener onLoadingFailedListener;
	private OnPhotoSavedListener onPhotoSavedListener;
	private OnPhotoClickListener onPhotoClickListener;

	/**
	 * Read when a load completes, not when showImage is called. It is false by default, so the
	 * save button stays hidden unless it is enabled.
	 */
	private boolean canSave;

	public PhotoView(Context context) {
		super(context);
		initView();
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		// Passing attachToRoot as true adds the inflated layout to this view, so root is this
		// PhotoView and the lookups below search its children.
		View root = LayoutInflater.from(getContext()).inflate(R.layout.view_photo, this, true);
		zoomImageView = (ZoomImageView) root.findViewById(R.id.ziv_photo);
		ivSave = (ImageView) root.findViewById(R.id.iv_photo_save);
		pbLoading = (ProgressBar) root.findViewById(R.id.pb_photo_loading);
	}

	/**
	 * Each call replaces the tap and save handlers and starts a new load. imageUrl is captured so
	 * the save handler can pass it as the media store title.
	 */
	public void showImage(final String imageUrl) {

		zoomImageView.setOnViewTapListener(new ZoomImageView.OnViewTapListener() {

			@Override
			public void onViewTap(View view, float v, float v2) {
				if (onPhotoClickListener != null) {
					onPhotoClickListener.onPhotoClick();
				}
			}
		});
		// Sets up the process-wide loader with the default configuration on first use, so this
		// view can load images even if nothing configured the loader earlier.
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
		}
		imageLoader.displayImage(fixScheme(imageUrl), zoomImageView,
				DISPLAY_IMAGE_OPTIONS, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String s, View view) {
			}

			@Override
			public void onLoadingFailed(String s, View view, FailReason failReason) {
				if (onLoadingFailedListener != null) {
					onLoadingFailedListener.onLoadingFailed();
				}
				hideLoading();
			}

			@Override
			public void onLoadingComplete(String s, View view, Bitmap bitmap) {
				hideLoading();
				// canSave is checked at completion time, so calling setCanSave(true) after the
				// photo has loaded does not reveal the button for that photo.
				if (canSave) {
					ivSave.setVisibility(VISIBLE);
				}
			}

			@Override
			public void onLoadingCancelled(String s, View view) {
			}
		});

		ivSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String path = null;
				// With no drawable yet, path stays null and the listener receives onSaveFail.
				if (zoomImageView.getDrawable() != null) {
					BitmapDrawable drawable = (BitmapDrawable) zoomImageView.getDrawable();

					try {
						path = saveBitmap(drawable.getBitmap(), imageUrl);
					} catch (Exception e) {
						Logger.error(this, "save Bitmap failed: %s", e);
					}
				}
				if (onPhotoSavedListener != null) {
					if (path == null) {
						onPhotoSavedListener.onSaveFail();
					} else {
						onPhotoSavedListener.onSaveSuccess(path);
					}
				}
			}
		});
	}

	/**
	 * Inserts the bitmap through MediaStore.insertImage and looks up the file the store created.
	 * It then renames that file in the same folder and returns the new path, or null when the
	 * rename fails.
	 */
	private String saveBitmap(Bitmap bitmap, String title) {
		//将图片保存到Android的媒体库。
		String url = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bitmap, title, "yy_plugin");
		File f = new File(getFilePath(url)); //根据媒体库中保存图片的uri获取文件路径
		//重命名为YY格式
		SimpleDateFormat sdf = new SimpleDateFormat("'yy'_yyyyMMdd_HHmmss.'jpg'");
		String newPath = f.getParent() + File.separator + sdf.format(new Date());

		File newFile = new File(newPath);
		boolean isSuccess = f.renameTo(newFile);   //真正执行重命名文件操作
		if (isSuccess) {
			// The scan broadcast is sent only after a successful rename, so the gallery indexes
			// the file under its new name.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(newFile));
			Logger.debug("Orange", "new file url = " + Uri.fromFile(newFile).toString());
			getContext().sendBroadcast(intent);  //刷新相册
		}
		if (!isSuccess) newPath = null;
		return newPath;
	}

	//根据保存在媒体库中图片的对应的Uri获取文件的保存路径
	private String getFilePath(String url) {
		// Reads the DATA column, which holds the file system path, for the URI that insertImage
		// returned. A path is returned only when exactly one row matches; otherwise the result is
		// null.
		Cursor c = getContext().getContentResolver().query(Uri.parse(url), null, null, null, null);
		String filePath = null;
		if (c.getCount() == 1 && c.moveToFirst()) {
			filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		}
		c.close();
		return filePath;
	}

	private static String fixScheme(String uri) {
		if (StringUtils.isNotEmpty(uri) && ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.UNKNOWN) {
			uri = ImageDownloader.Scheme.FILE.wrap(uri);
		}
		return uri;
	}

	public void setCanSave(boolean canSave) {
		this.canSave = canSave;
	}

	private void hideLoading() {
		pbLoading.setVisibility(GONE);
	}

	public void setOnLoadingFailedListener(OnLoadingFailedListener onLoadingFailedListener) {
		this.onLoadingFailedListener = onLoadingFailedListener;
	}

	public void setOnPhotoSavedListener(OnPhotoSavedListener onPhotoSavedListener) {
		this.onPhotoSavedListener = onPhotoSavedListener;
	}

	public void setOnPhotoClickListener(OnPhotoClickListener onPhotoClickListener) {
		this.onPhotoClickListener = onPhotoClickListener;
	}

	public static interface OnLoadingFailedListener {
		void onLoadingFailed();
	}

	/**
	 * onSaveFail covers both a missing image and a failed store write or rename. onSaveSuccess
	 * receives the path of the renamed file.
	 */
	public static interface OnPhotoSavedListener {
		void onSaveFail();

		void onSaveSuccess(String filePath);
	}

	public static interface OnPhotoClickListener {
		void onPhotoClick();
	}


}
