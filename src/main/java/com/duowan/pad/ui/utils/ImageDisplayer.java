/*
 * Loads image files into ImageViews off the main thread, scaled down to a requested size, and
 * keeps the decoded bitmaps in one shared in-memory LRU cache keyed by file path. display answers
 * from the cache when it can. Otherwise it puts an AsyncDrawable into the view, which holds the
 * placeholder bitmap and a weak link to a new ImageDisplayTask, and then runs that task. Later
 * calls find the view's pending task through that drawable, so a reused view cancels an outdated
 * load, and a finished task sets its bitmap only if it is still the view's task.
 */
package com.duowan.pad.ui.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.yy.androidlib.util.apache.StringUtils;

import java.lang.ref.WeakReference;

public class ImageDisplayer {

    /**
     * The single instance returned by instance(), so every caller shares one cache and one pause
     * flag.
     */
    private static final ImageDisplayer sDisplayer = new ImageDisplayer();

    private boolean pause = false;

    private final LruCache<String, Bitmap> mCache;

    /**
     * Placeholder shown while a load runs and while paused. Callers set it, and it is null until
     * they do.
     */
    public static Bitmap defaultBitmap;

    private ImageDisplayer() {
        // maxMemory and sizeOf are both in kilobytes, so the cache holds up to an eighth of the
        // heap limit. A 64 MB limit gives 65536 KB and an 8192 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Bitmap size in KB is row bytes times height. A 400x300 ARGB_8888 bitmap has 1600
                // row bytes, so 1600*300/1024 = 468.
                return value != null ? value.getRowBytes() * value.getHeight() / 1024 : super.sizeOf(key, value);
            }
        };
    }

    public void pause() {
        pause = true;
    }

    public void resume() {
        pause = false;
    }

    public void display(ImageView imageView, String path, int width, int height) {

        // Replacing the drawable on a cache hit also detaches any pending task, so that task's
        // result never reaches this view.
        if(mCache.get(path) != null){
            imageView.setImageBitmap(mCache.get(path));
        }else if( pause ){
            imageView.setImageBitmap(defaultBitmap);
        }else if(cancelPotentialWork(path, imageView)){
            final ImageDisplayTask _task = new ImageDisplayTask(imageView, width, height);
            final AsyncDrawable _drawable = new AsyncDrawable(imageView.getResources(), defaultBitmap, _task);
            imageView.setImageDrawable(_drawable);
            _task.execute(path);
        }
    }

    /**
     * Returns false when the view already has a pending task for this path, so no duplicate load
     * starts. A task for another path is cancelled and true is returned. A task's path is set only
     * once doInBackground runs, so a task that has not started yet is always cancelled.
     */
    public static boolean cancelPotentialWork(String path, ImageView imageView) {
        boolean _result = true;
        final ImageDisplayTask task = getDisplayTask(imageView);
        if (task != null) {
            final String taskPath = task.path;
            if (StringUtils.isEmpty(taskPath) || !taskPath.equals(path)) {
                task.cancel(true);
            }else {
                _result = false;
            }
        }
        return _result;
    }

    /**
     * Returns the task linked to the view's AsyncDrawable. It is null when the view shows any
     * other drawable or the task has been collected.
     */
    private static ImageDisplayTask getDisplayTask(ImageView imageView){
        if(imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if(drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getDisplayTask();
            }
        }
        return null;
    }

    public static ImageDisplayer instance() {
        return sDisplayer;
    }

    private class ImageDisplayTask extends AsyncTask<String, Void, Bitmap> {
        private String path = "";
        /**
         * Held weakly so a pending load does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewWeakReference;

        private final int destWidth;
        private final int destHeight;

        public ImageDisplayTask(ImageView imageView, int width, int height) {
            imageViewWeakReference = new WeakReference<ImageView>(imageView);
            destWidth = width;
            destHeight = height;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Stored here for cancelPotentialWork to compare against and for use as the cache key.
            path = strings[0];
            return createBitmap(path, destWidth, destHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }
            // A null bitmap from a failed decode shows and caches nothing. Otherwise the bitmap is
            // used only if the view still exists and still points back to this task.
            if (imageViewWeakReference != null && bitmap != null) {
                final ImageView imageView = imageViewWeakReference.get();
                if (imageView != null && getDisplayTask(imageView) == this) {
                    imageView.setImageBitmap(bitmap);
                    mCache.put(path, bitmap);
                }
            }
        }
    }

    private Bitmap createBitmap(String path, int width, int height) {
        Bitmap bitmap;
        final BitmapFactory.Options _options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight. The second pass
        // decodes pixels using the sample size derived from them.
        _options.inJustDecodeBounds = true;
        bitmap = BitmapFactory.decodeFile(path, _options);

        _options.inJustDecodeBounds = false;
        _options.inSampleSize = inSampleSize(_options, width, height);
        bitmap = BitmapFactory.decodeFile(path, _options);
        return bitmap;
    }

    private int inSampleSize(BitmapFactory.Options options, int width, int height) {
        // Each source side is compared with the matching target side. For a 1600x1200 source and
        // a 400x300 target the loop runs twice and returns 4.
        int sourceWidth = options.outWidth;
        int sourceHeight = options.outHeight;
        int inSampleSize = 1;

        while (sourceHeight > height || sourceWidth > width) {
            sourceHeight /= 2;
            sourceWidth /= 2;
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * Placeholder drawable that lets a view find its loading task, holding the task weakly.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<ImageDisplayTask> displayTaskWeakReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, ImageDisplayTask task) {
            super(res, bitmap);
            displayTaskWeakReference = new WeakReference<ImageDisplayTask>(task);
        }

        public ImageDisplayTask getDisplayTask() {
            return displayTaskWeakReference.get();
        }
    }
}
