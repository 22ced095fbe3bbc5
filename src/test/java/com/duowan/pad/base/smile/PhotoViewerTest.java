/*
 * Drives the two picture viewers under Robolectric against the local web services.
 * PhotoViewerActivity is opened with an intent that carries the picture address and the save flag.
 * The test pauses the shared ImageLoader to see the loading state, then resumes it. It polls with
 * LoginDialogTest.run until the save button appears or, for an address the server does not have,
 * until a failure toast shows. GifPhotoViewerActivity is checked by the HTML it puts into its
 * WebView and by its progress bar, which hides once the page finishes.
 */
package com.duowan.pad.base.smile;

import static com.duowan.pad.dialog.LoginDialogTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.duowan.pad.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import webservices.WebServices;

/** The photo viewer loads a chat picture (or tells it could not), the gif viewer shows a gif page. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    @BeforeClass
    public static void web() throws Exception {
        // Both tests load pictures from these services, so they are started once before the class.
        WebServices.start();
    }

    private static PhotoViewerActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class);
        intent.putExtra(PhotoViewerActivity.KEY_CAN_SAVE, true);
        intent.putExtra(PhotoViewerActivity.KEY_IMAGES, url);
        // setup() takes the activity through create, start and resume, so its views exist and
        // loading has begun when this returns.
        return Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
    }

    @Test
    public void photoLoadsAndCanBeSavedOrTellsItFailed() throws Exception {
        // while the picture loads: the spinner, no save button, the photo fitted into the view
        ImageLoader.getInstance().pause();
        // The loader was paused just before this, so the viewer is caught mid-load.
        PhotoViewerActivity viewer = open("http://img.media-host.example/thumb/chat1.png");
        View save = viewer.findViewById(R.id.iv_photo_save);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.pb_photo_loading).getVisibility());
        assertEquals(View.GONE, save.getVisibility());
        assertEquals(ImageView.ScaleType.FIT_CENTER, ((ImageView) viewer.findViewById(R.id.ziv_photo)).getScaleType());
        ImageLoader.getInstance().resume();
        // Polls up to 100 times, each run pumping the main looper for about 50 ms, so the wait
        // ends when the save button shows or after roughly five seconds.
        for (int i = 0; i < 100 && save.getVisibility() != View.VISIBLE; i++) run(50);
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.pb_photo_loading).getVisibility());

        viewer = open("http://img.media-host.example/missing/chat2.png");
        // The same polling waits for any toast; ShadowToast keeps the latest toast across the
        // test, so the successful load above must not have shown one.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) run(50);
        assertEquals(viewer.getString(R.string.load_fail), ShadowToast.getTextOfLatestToast());
        // A failed load must leave the save button hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.iv_photo_save).getVisibility());
    }

    @Test
    public void gifViewerShowsThePictureInAPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifPhotoViewerActivity.class);
        intent.putExtra(PhotoViewerActivity.KEY_IMAGES, "http://img.media-host.example/thumb/smile.gif");
        GifPhotoViewerActivity viewer = Robolectric.buildActivity(GifPhotoViewerActivity.class, intent).setup().get();
        WebView web = (WebView) viewer.findViewById(R.id.wv_image);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<img src='http://img.media-host.example/thumb/smile.gif'/>"));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.load_progress).getVisibility());
        // The WebViewClient callbacks are called by hand because the shadow WebView does not load
        // pages itself; the progress bar must be gone after onPageFinished.
        shadowOf(web).getWebViewClient().onLoadResource(web, "http://img.media-host.example/thumb/smile.gif");
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
        assertEquals(View.GONE, viewer.findViewById(R.id.load_progress).getVisibility());
    }
}
