/*
 * Shows one image, whose URL arrives in the KEY_IMAGES intent extra, centered in a WebView with a
 * progress bar visible until the page has loaded. onCreate inflates the layout, keeps the progress
 * bar in a field and passes the URL to showWebView. The inner CusWebViewClient reads that field to
 * hide the bar once loading is done.
 */
package com.duowan.pad.base.smile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.duowan.pad.R;

public class GifPhotoViewerActivity extends FragmentActivity {

    public static final String KEY_IMAGES = "com.duowan.mobile.KEY_IMAGES";

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String imageUrl = intent.getStringExtra(KEY_IMAGES);

        setContentView(R.layout.activity_gif_photo_view);
        progressBar = (ProgressBar)findViewById(R.id.load_progress);

        showWebView(imageUrl);

    }




    private void showWebView(String imageUrl) {

        WebView webView = (WebView) findViewById(R.id.wv_image);
        webView.setWebViewClient(new CusWebViewClient());
        // "%%" escapes the percent sign for String.format, so the CSS reads max-width:100% and
        // wide images shrink to the view width. The single "%s" receives the image URL.
        String data = "<html><head>"
                + "<style type='text/css'>"
                + "body{margin:auto auto;text-align:center;} "
                + "img{max-width:100%%;} "
                + "</style>"
                + "</head>"
                + "<body>" + "<img src='%s'/>"
                + "</body></html>";
        webView.loadDataWithBaseURL("", String.format(data, imageUrl), "text/html", "utf-8", "");
        // Clears the WebView cache (disk files included, by the true argument) right after the
        // load is started.
        webView.clearCache(true);

    }

    class CusWebViewClient extends WebViewClient {

        /**
         * Set by any resource load and read in onPageFinished, so the bar is hidden only after at
         * least one resource, such as the image, has been requested.
         */
        private boolean mStartDownloadRes = false;

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            mStartDownloadRes = true;

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mStartDownloadRes){
                // Reset so that a later onPageFinished with no new resource load does nothing
                // more.
                mStartDownloadRes = false;
                progressBar.setVisibility(View.GONE);
            }
        }

    }
}
