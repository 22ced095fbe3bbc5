package com.yy.yyappupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.yy.yyappupdate.callback.IUpdateQueryCallback;
import com.yy.yyappupdate.callback.response.UpdateQueryResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import webservices.WebServices;

/** The update query's other branch: no newer version, so a download is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUpdateServiceTest {
    private WebServices mServices;
    private File mDir;
    private final List<String> mResults = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        mServices = WebServices.start();
        mServices.reset();
        mDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "update");
    }

    @After
    public void tearDown() {
        AppUpdateService.INSTANCE.unInit();
    }

    private void init(String version) {
        AppUpdateService.INSTANCE.init(new AppUpdateConfiguration.Builder(RuntimeEnvironment.getApplication())
                .productId("pad").sourceVersion(version).apkFilePath(mDir.getPath()).logPath(mDir.getPath()).build());
    }

    private final IUpdateQueryCallback mQuery = new IUpdateQueryCallback() {
        @Override
        public void onQueryResult(int resultCode, UpdateQueryResponse response) {
            mResults.add("query " + resultCode + " " + response.getUpdateNote());
        }
    };

    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 200 && mResults.size() < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void currentVersionGetsNoUpdateAndCannotDownload() throws Exception {
        init("1.0.1");
        AppUpdateService.INSTANCE.appUpdateQuery(7, 8, mQuery);
        await(1);
        assertEquals("query 204 null", mResults.get(0));
        assertFalse(AppUpdateService.INSTANCE.downloadApk(null, null));
    }
}
