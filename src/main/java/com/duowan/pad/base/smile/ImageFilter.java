/*
 * Finds [dyimg]url[/dyimg] markers in chat text, covers each with a clickable image span, and
 * tests or rewrites such markers with regular expressions. matchText records a tag for each marker
 * on the AnimationTextView. It then shows a local bitmap when getLocalBitmap finds one, and a
 * placeholder otherwise. Clicking a placeholder ImageMsgSpan starts an ImageLoader download whose
 * callbacks swap in downloading, failed or loaded spans through replaceImageMsgSpan; clicking a
 * loaded span opens a photo viewer. The static localImgs map links image URLs to local file paths.
 * fitBitmap and the two compress helpers shrink images by sampling and JPEG re-encoding.
 */
package com.duowan.pad.base.smile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.duowan.ark.app.BaseApp;
import com.duowan.ark.util.L;
import com.duowan.pad.R;
import com.duowan.pad.ui.widget.AnimationTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ImageFilter {

    /**
     * The leading and trailing .* let String.matches accept a whole text holding a marker
     * anywhere. The group stops at the next '[', so for example "hi [dyimg]a.png[/dyimg] ok"
     * matches.
     */
    private static final String MATCH_REGULAR = ".*\\[dyimg]([^\\[]*)\\[/dyimg].*";
    /**
     * Has no surrounding .*, so replaceAll replaces each marker in place and leaves the text
     * around it.
     */
    private static final String REPLACE_REGULAR = "\\[dyimg]([^\\[]*)\\[/dyimg]";

    /**
     * Same pair of patterns as above, but for [Image]…[/Image] markers.
     */
    private static final String MATCH_REGULAR_CHANNEL = ".*\\[Image]([^\\[]*)\\[/Image].*";
    private static final String REPLACE_REGULAR_CHANNEL = "\\[Image]([^\\[]*)\\[/Image]";

    public static final String PREFIX = "[dyimg]";
    public static final String SUFFIX = "[/dyimg]";
    public static final String PICTURE_NOTICE = "[图片]";
    /**
     * Pixel limit on either side; fitBitmap uses it to pick a sample size.
     */
    private static final int IMAGE_MAX_SIZE = 800;
    public static final String CHANNEL_IMAGE_PREFIX = "[Image]";
    public static final String CHANNEL_IMAGE_SUFFIX = "[/Image]";
    /**
     * Shared by all calls and filled by addLocalImg and by disc-cache hits in getLocalBitmap; the
     * key is the image URL and the value is a file path.
     */
    private static Map<String, String> localImgs = new HashMap<String, String>();
    /**
     * Disc caching is what lets getLocalBitmap later find a downloaded file through ImageLoader's
     * disc cache; RGB_565 uses two bytes per pixel.
     */
    private static DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisc(true).build();

    /**
     * A state change never alters the shown image in place: a new span is built with the new
     * drawable and swapped into the text.
     */
    public static class ImageMsgSpan extends ImageClickSpan {

        public static enum ImageState {
            ToBeDownload, Downloading, Downloaded, DownloadFailed;
        }

        /**
         * matchText sets this to Downloaded when a local bitmap already exists; otherwise a click
         * is needed to download.
         */
        private ImageState imageState = ImageState.ToBeDownload;

        public ImageMsgSpan(Context context, int resourceId) {
            super(context, resourceId, 0);
        }

        public ImageMsgSpan(Bitmap b) {
            super(b, 0);
        }

        /**
         * Only the ToBeDownload and Downloaded states react to a click, so clicks while
         * Downloading or after DownloadFailed do nothing.
         */
        @Override
        public void onClick(View textView) {
            // The cast requires the span to sit in an AnimationTextView, which replaceImageMsgSpan
            // needs in order to swap spans.
            final AnimationTextView animationTextView = (AnimationTextView)textView;
            if (imageState == ImageState.ToBeDownload) {
                ImageLoader.getInstance().loadImage(url, mDisplayImageOptions, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // Each callback swaps in a new span and then writes the state to both the
                        // clicked span and the new one, so a later click on either sees the new
                        // state.
                        ImageMsgSpan newImageMsgSpan = new ImageMsgSpan(animationTextView.getContext(),
                                R.drawable.downloading_img);
                        replaceImageMsgSpan(animationTextView, newImageMsgSpan, imageUri);
                        imageState = newImageMsgSpan.imageState = ImageState.Downloading;
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ImageMsgSpan newImageMsgSpan = new ImageMsgSpan(animationTextView.getContext(),
                                R.drawable.download_img_fail);
                        replaceImageMsgSpan(animationTextView, newImageMsgSpan, imageUri);
                        imageState = newImageMsgSpan.imageState = ImageState.DownloadFailed;
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ImageMsgSpan newImageMsgSpan;
                        // For a .gif URL, the compressed frame is drawn inside the view_gif
                        // layout, and that rendered view becomes the span image.
                        if (url.endsWith(".gif")) {
                            BitmapDrawable drawable = createGifDrawable(textView.getContext(), compress(loadedImage));
                            newImageMsgSpan = new ImageMsgSpan(
                                    drawable.getBitmap());
                        }
                        else {
                            newImageMsgSpan = new ImageMsgSpan(compress(loadedImage));
                        }
                        replaceImageMsgSpan(animationTextView, newImageMsgSpan, imageUri);
                        imageState = newImageMsgSpan.imageState = ImageState.Downloaded;
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        ImageMsgSpan newImageMsgSpan = new ImageMsgSpan(textView.getContext(),
                                R.drawable.to_download_img);
                        replaceImageMsgSpan(animationTextView, newImageMsgSpan, imageUri);
                        // The new span already defaults to ToBeDownload, so after a cancel both
                        // spans allow another download click.
                        imageState = ImageState.ToBeDownload;
                    }
                });
            } else if (imageState == ImageState.Downloaded) {
                // show image
                Intent intent;
                // GIF URLs open GifPhotoViewerActivity without the save flag; other URLs open
                // PhotoViewerActivity with saving allowed.
                if (url.endsWith(".gif")) {
                    intent = new Intent(textView.getContext(), GifPhotoViewerActivity.class);
                    intent.putExtra(PhotoViewerActivity.KEY_IMAGES, url);

                } else {
                    intent = new Intent(textView.getContext(), PhotoViewerActivity.class);
                    // 默认保存图片
                    intent.putExtra(PhotoViewerActivity.KEY_CAN_SAVE, true);
                    intent.putExtra(PhotoViewerActivity.KEY_IMAGES, url);
                }
                textView.getContext().startActivity(intent);
            }
        }
        
        /**
         * Renders the inflated layout off-screen: it measures at natural size, lays out at that
         * size and draws into an ARGB_8888 bitmap. It returns a mutable copy of the view's drawing
         * cache wrapped as a drawable.
         */
        public static BitmapDrawable createGifDrawable(Context context,Bitmap bitmap) {
            // 绘制图片
            View view = LayoutInflater.from(context).inflate(R.layout.view_gif, null);
            ImageView image = (ImageView)view.findViewById(R.id.iv_photo);
            image.setImageBitmap(bitmap);
            // view转为Bitmap
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.translate(-view.getScrollX(), -view.getScrollY());
            view.draw(c);
            view.setDrawingCacheEnabled(true);
            Bitmap cacheBmp = view.getDrawingCache();
            // The copy is made before destroyDrawingCache, so the returned bitmap keeps its pixels
            // after the cache is freed.
            Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
            view.destroyDrawingCache();
            return new BitmapDrawable(context.getResources(), viewBmp);
        }
    }

    /**
     * Scans left to right and sets each span on the given spanText in place. The tag offsets equal
     * the span offsets and cover both markers, e.g. "[dyimg]u[/dyimg]" at 0 gives start 0 and end
     * 16.
     */
    public static void matchText(final AnimationTextView textView, SpannableString spanText) {
        String text = spanText.toString();
        int start = 0;

        while (true) {
            int tempStart = text.indexOf(PREFIX, start);
            if (tempStart == -1) {
                break;
            }

            // If a voice marker starts exactly here, skip past its prefix and search
            // again.
            if (text.startsWith(VoiceFilter.PREFIX, tempStart)) {
                start = tempStart + VoiceFilter.PREFIX.length();
                continue;
            }
            start = tempStart;
            int tempEnd = text.indexOf(SUFFIX, start);
            if (tempEnd == -1) {
                break;
            }

            // Skips this pair when the first voice suffix in the text ends exactly where this
            // [/dyimg] ends, i.e. this suffix closes "[/dysnd][/dyimg]". The check uses the voice
            // suffix's index minus 8 equal to tempEnd.
            if (text.indexOf(VoiceFilter.SUFFIX) + VoiceFilter.SUFFIX.length() == SUFFIX.length() + tempEnd) {
                start = tempEnd + SUFFIX.length();
                continue;
            }

            int end = tempEnd;
            // The URL is whatever lies between the markers; "[dyimg][/dyimg]" gives an empty URL.
            String url = text.substring(start + PREFIX.length(), end);
            ImageClickSpan.ImageClickSpanTag tag = new ImageClickSpan.ImageClickSpanTag();
            tag.start = start;
            tag.end = end + SUFFIX.length();
            tag.url = url;
            textView.addImageMsgSpanTag(tag);
            // A non-null result means the image is on disc, so the span starts as Downloaded and
            // shows the real picture at once.
            Bitmap localBitmap = getLocalBitmap(url);
            ImageMsgSpan imageMsgSpan;
            if (localBitmap != null) {
                if (url.endsWith(".gif")) {
                    BitmapDrawable drawable = ImageMsgSpan.createGifDrawable(textView.getContext(), localBitmap);
                    imageMsgSpan = new ImageMsgSpan(drawable.getBitmap());
                }
                else {
                    imageMsgSpan = new ImageMsgSpan(localBitmap);
                }
                imageMsgSpan.imageState = ImageMsgSpan.ImageState.Downloaded;
            } else {
                imageMsgSpan = new ImageMsgSpan(textView.getContext(), R.drawable.to_download_img);
            }
            imageMsgSpan.setUrl(url);
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
            spanText.setSpan(imageMsgSpan, start, end + SUFFIX.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The search resumes after this suffix, so a marker is never counted twice.
            start = end + SUFFIX.length();
        }
    }

    public static boolean isImg(String txt) {
        return txt.matches(MATCH_REGULAR);
    }

    /**
     * For example, "a[dyimg]x[/dyimg]b" becomes "a" + replaceStr + "b"; each marker is replaced.
     */
    public static String replaceWithCharacter(String txt, String replaceStr) {
        return txt.replaceAll(REPLACE_REGULAR, replaceStr);
    }

    public static boolean isChannelIma(String txt) {
        return txt.matches(MATCH_REGULAR_CHANNEL);
    }

    /**
     * Uses the first [Image] and the first [/Image]; "x[Image]k1[/Image]" gives "k1".
     */
    public static String getChannelImageKey(String txt) {
        int indexPrefix = txt.indexOf(CHANNEL_IMAGE_PREFIX) + CHANNEL_IMAGE_PREFIX.length();
        int indexSuffix = txt.indexOf(CHANNEL_IMAGE_SUFFIX);
        return txt.substring(indexPrefix, indexSuffix);
    }

    /**
     * Every [Image]…[/Image] marker becomes the same [dyimg] marker around angelUrl. Because
     * angelUrl sits in a replaceAll replacement string, '$' and '\' in it act as group references
     * or escapes.
     */
    public static String replaceChannelImagUrl(String txt, String angelUrl) {
        return txt.replaceAll(REPLACE_REGULAR_CHANNEL, PREFIX + angelUrl + SUFFIX);
    }

    /**
     * Returns the same file when both sides are at most 800 px, and null when the file is missing
     * or writing fails. Otherwise it returns a new JPEG in the external files dir named "fit" +
     * current millis + the original name.
     */
    public static File fitBitmap(File imgFile) {
        File fitFile = imgFile;
        if (!imgFile.exists()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without loading pixels.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getPath(), options);
        if (options.outWidth > IMAGE_MAX_SIZE|| options.outHeight > IMAGE_MAX_SIZE) {
            // The larger rounded-up ratio wins; for example, 2000x1000 gives heightRatio
            // ceil(1.25)=2 and widthRatio ceil(2.5)=3, so inSampleSize is 3.
            int heightRatio = (int)Math.ceil(options.outHeight / (double)IMAGE_MAX_SIZE);
            int widthRatio = (int)Math.ceil(options.outWidth / (double)IMAGE_MAX_SIZE);

            if (heightRatio > widthRatio) {
                options.inSampleSize = heightRatio;
            } else {
                options.inSampleSize = widthRatio;
            }
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(imgFile.getPath(), options);

            // Re-encodes at falling JPEG quality until the encoding is at most 1024 KB.
            bitmap = compress(bitmap, 1024);

            fitFile = new File(BaseApp.gContext.getExternalFilesDir(null), "fit"
                    + String.valueOf(System.currentTimeMillis()) + imgFile.getName());
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(fitFile);
                // A false result means nothing usable was written, so the new file is removed and
                // null is returned.
                boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                if (!written) {
                    fitFile.delete();
                    return null;
                }
            } catch (IOException e) {
                L.error("ImageFilter", e);
                fitFile.delete();
                return null;
            }
        }
        return fitFile;
    }

    public static void addLocalImg(String imgUrl, String localImgPath) {
        localImgs.put(imgUrl, localImgPath);
    }

    /**
     * First tries the path stored in localImgs. If that file is missing or does not decode, it
     * tries ImageLoader's disc cache and remembers that path in localImgs. Results pass through
     * compress(Bitmap), and the method returns null when neither source holds the image.
     */
    private static Bitmap getLocalBitmap(String imgUrl) {
        Bitmap bitmap = null;
        String path = localImgs.get(imgUrl);
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    bitmap = compress(bitmap);
                    return bitmap;
                }
            }
        }

        File imgFile = ImageLoader.getInstance().getDiscCache().get(imgUrl);
        if (imgFile != null && imgFile.exists()) {
            localImgs.put(imgUrl, imgFile.getPath());
            bitmap = BitmapFactory.decodeFile(imgFile.getPath());
            // If decodeFile returns null, compress(Bitmap) passes the null on.
            bitmap = compress(bitmap);
        }
        return bitmap;
    }

    /**
     * size is in KB. The quality starts at 100 and drops by 10 while the encoding exceeds
     * size*1024 bytes (1,048,576 for 1024). The final JPEG bytes are decoded again, so the pixel
     * size stays the same and only detail is lost.
     */
    private static Bitmap compress(Bitmap image, int size) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        while (baos.toByteArray().length > size * 1024) {
            baos.reset();
            options -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        return bitmap;
    }

    /**
     * Encodes at quality 100 and falls back to 50 when that is too big. It then decodes the bytes
     * again, sampled down so a landscape width nears 240 px or a portrait height nears 400 px.
     */
    private static Bitmap compress(Bitmap image) {
        Bitmap bitmap = null;
        if (image != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            // Integer division: the quality drops to 50 only from 101*1024 = 103,424 bytes up.
            if (baos.toByteArray().length / 1024 > 100) {
                baos.reset();
                image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            }

            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            newOpts.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
            newOpts.inJustDecodeBounds = false;
            int w = newOpts.outWidth;
            int h = newOpts.outHeight;
            float hh = 400f;
            float ww = 240f;
            int be = 1;
            // For example, 960x540 is landscape and wider than 240, so be = 4. A square image
            // takes neither branch and keeps be = 1.
            if (w > h && w > ww) {
                be = (int)(newOpts.outWidth / ww);
            } else if (w < h && h > hh) {
                be = (int)(newOpts.outHeight / hh);
            }
            if (be <= 0) {
                be = 1;
            }

            newOpts.inSampleSize = be;
            // A fresh stream is needed because the bounds-only decode consumed the first one.
            isBm = new ByteArrayInputStream(baos.toByteArray());
            bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        }
        return bitmap;
    }

}
