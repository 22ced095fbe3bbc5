/*
 * Fills in the image picker's hooks: images load through ImageDisplayer at screen size, and a
 * missing SD card shows a toast.
 */
package com.duowan.pad.ui;

import android.widget.ImageView;

import com.duowan.pad.BasePickImageActivity;
import com.duowan.pad.ui.utils.ImageDisplayer;
import com.duowan.pad.ui.widget.YToast;

public class PickImageActivity extends BasePickImageActivity {

    @Override
    protected void displayImage(String path, ImageView imageView, int screenWidth, int screenHeight) {
        ImageDisplayer.instance().display(imageView, path , screenWidth, screenHeight);
    }

    @Override
    protected void onSdCardUnFound() {
        YToast.show("没有SD卡");
    }

    /**
     * Empty, so picking more than allowCount images gives no feedback here.
     */
    @Override
    protected void onPhotosSelectedOutOfCount(int allowCount) {
    }

}
