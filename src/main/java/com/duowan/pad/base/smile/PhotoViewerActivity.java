/*
 * A full-screen viewer for one image. It reads the URL and the save flag from the starting Intent,
 * passes them to a PhotoView, shows toasts for a load failure and for the save result, and closes
 * when the photo is tapped.
 */
package com.duowan.pad.base.smile;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.duowan.pad.R;
import com.duowan.pad.base.smile.photo.PhotoView;
import com.duowan.pad.ui.widget.YToast;

/** 页面：图片详情 */
public class PhotoViewerActivity extends FragmentActivity {
    /**
     * Holds one URL string, read with getStringExtra; ImageFilter puts it here when a downloaded
     * image is clicked.
     */
    public static final String KEY_IMAGES = "com.duowan.mobile.KEY_IMAGES";
    public static final String KEY_CAN_SAVE = "canSave";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String imageUrl = getIntent().getStringExtra(KEY_IMAGES);
        setContentView(R.layout.activity_photo_viewer);

        PhotoView photoView = (PhotoView)findViewById(R.id.pv_photo);
        // Defaults to false, so saving is offered only when the Intent asks for it.
        photoView.setCanSave(getIntent().getBooleanExtra(KEY_CAN_SAVE, false));
        
        photoView.setOnLoadingFailedListener(new PhotoView.OnLoadingFailedListener() {
            
            @Override
            public void onLoadingFailed() {
                YToast.show(R.string.load_fail);
            }
        });
        
        photoView.setOnPhotoSavedListener(new PhotoView.OnPhotoSavedListener() {
            @Override
            public void onSaveSuccess(String imgPath) {
                YToast.show(R.string.save_success);
            }
            
            @Override
            public void onSaveFail() {
                YToast.show(R.string.save_fail);
            }
        });
        
        photoView.setOnPhotoClickListener(new PhotoView.OnPhotoClickListener() {
            
            @Override
            public void onPhotoClick() {
                finish();
            }
        });

        // Runs after all listeners are set, so a failure during loading still reaches the toast.
        photoView.showImage(imageUrl);
    }

}
