package com.duowan.pad.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.duowan.pad.homepage.HomePage;

/**
 * The launcher: it keeps the size of the screen for the pages that lay out by it, then opens the
 * home page.
 */
public class SplashActivity extends Activity {

    public static int screenWidth;
    public static int screenHeigh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeigh = dm.heightPixels;
        startActivity(new Intent(this, HomePage.class));
        finish();
    }
}
