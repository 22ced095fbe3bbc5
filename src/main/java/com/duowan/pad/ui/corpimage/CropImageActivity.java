/*
 * Loads the image named by the launching intent's data URI and shows it in a CropCanvas sized to
 * the screen width. When OK is tapped, it returns the selected region, resized to the requested
 * output size, as the "data" extra of the result. The output size comes from the "outputX" and
 * "outputY" extras. onInit reads the screen size before calling initBmp, because
 * initCropCanvasParams sizes the canvas from screenWidth.
 */
package com.duowan.pad.ui.corpimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.duowan.pad.R;
import com.duowan.pad.ui.YActivity;
import com.duowan.pad.ui.annotation.IAActivity;
import com.duowan.pad.ui.annotation.IAYView;
import com.duowan.pad.ui.view.YView;

@IAActivity(R.layout.activity_cropimage)
public class CropImageActivity extends YActivity {

    /**
     * Default output size, used when the intent carries no "outputX" or "outputY" extra.
     */
    private int imgWidth = 460;
    private int imgHeight = 320;
    private Bitmap bmp;
    private int screenWidth;
    private int screenHeight;

    @IAYView(id = R.id.crop_canvas)
    private YView<CropCanvas> cropCanvasView;

    @IAYView(id = R.id.ok)
    private YView<Button> submitBtn;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
            case R.id.ok:
                Bitmap bm = getCropView().getCropBitmap();
                // Falls back to the full decoded bitmap when the canvas gives nothing to crop.
                if (bm == null) {
                    bm = bmp;
                }
                // The crop goes through CropUtils.resizeImage at the requested output size before
                // it is put in the result.
                Bitmap rtnBmp = CropUtils.resizeImage(bm, imgWidth, imgHeight);
                Intent data = new Intent();
                Bundle extras = new Bundle();
                extras.putParcelable("data", rtnBmp);
                data.putExtras(extras);
                setResult(RESULT_OK, data);
                finish();
                break;

            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        submitBtn.setOnClickListener(onClickListener);
        initBmp();
    }

    private void initBmp() {
        Intent intent = getIntent();
        imgWidth = intent.getIntExtra("outputX", imgWidth);
        imgHeight = intent.getIntExtra("outputY", imgHeight);

        String file = CropUtils.getImageFilePathFromUri(getApplicationContext(), intent.getData());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // outHeight is reset to 0 so that a file that cannot be decoded leaves it at 0, which
        // sends control to the failure toast and finish().
        options.outHeight = 0;
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeFile(file, options);

        if (options.outHeight > 0) {
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            options.inInputShareable = true;

            // The factor grows with the ratio of source height to output height. For example, a
            // height of 2000 with an output of 320 gives 2000/320 = 6, then 6/2 = 3, plus 1 = 4.
            // Any source shorter than twice the output height gives 1.
            int sampleSize = (options.outHeight / imgHeight / 2) + 1;
            options.inSampleSize = sampleSize;

            bmp = BitmapFactory.decodeFile(file, options);
            this.getCropView().setSrcBitmap(bmp);

            initCropCanvasParams();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.crop_fail_to_load_img), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The canvas takes the full screen width and a height that keeps the bitmap's aspect ratio.
     * For example, a 1000x500 bitmap on a 1280-wide screen gives 640.
     */
    private void initCropCanvasParams() {

        int bmpHeight = bmp.getHeight();
        int bmpWidth = bmp.getWidth();
        int w = screenWidth;
        int h = (w * bmpHeight) / bmpWidth;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.getCropView().setLayoutParams(params);
        int minImgSize = min(bmpWidth, bmpHeight);
        int minRtnImgSize = min(imgWidth, imgHeight);
        // A bitmap whose shorter side is no larger than the output's shorter side gets a square as
        // large as the view allows. Otherwise the square is half the view height. setAreaSize adds
        // its 10-pixel offset to whichever size is chosen.
        if (minImgSize <= minRtnImgSize) {
            getCropView().setAreaSize(min(w, h - 2));
        } else {
            getCropView().setAreaSize(h / 2);
        }
    }

    private int min(int v1, int v2) {
        int min = v1;
        if (min > v2) {
            min = v2;
        }
        return min;
    }

    private CropCanvas getCropView() {
        return cropCanvasView.get();
    }
}
