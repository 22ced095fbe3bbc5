package com.duowan.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.duowan.ark.app.BaseApp;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.biz.R;
import com.duowan.sdk.def.E_Event_Biz;
import com.yy.yyappupdate.utility.UpdatePreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import webservices.WebServices;

/** The update job: the installed 1.0.0 finds 1.0.1 on the stand-in, downloads it and installs it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateModuleTest {
    private final List<Object[]> mResults = new ArrayList<Object[]>();

    public void onUpdateResult(Integer evt, Object[] args) {
        mResults.add(args);
    }

    @Test
    public void checkFindsTheNewVersionAndDownloadEndsInAnInstall() throws Exception {
        WebServices services = WebServices.start();
        services.reset();
        BaseApp.gContext = RuntimeEnvironment.getApplication();
        UpdateModule module = new UpdateModule();
        ModuleCenter.addEventTo(E_Event_Biz.E_UpdateResult_Arrived, this, "onUpdateResult");

        module.checkUpdate(7L, 8L, false);
        for (int i = 0; i < 200 && mResults.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(UpdateModule.UpdateResult.UPDATE_AVAILABLE, mResults.get(0)[0]);
        assertEquals("Faster home page\nFixes in the live room", mResults.get(0)[1]);

        module.downloadUpdate(1, -1, R.string.file_downloading);
        // its notice shows from the start
        NotificationManager manager = (NotificationManager) BaseApp.gContext.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(BaseApp.gContext.getString(R.string.file_downloading),
                shadowOf(shadowOf(manager).getNotification(1)).getContentText().toString());
        Intent install = null;
        for (int i = 0; i < 200 && install == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the download was reported, and the next start compares its version with this one
        assertEquals(true, services.uploads.toString().contains("scode=900"));
        assertEquals("1.0.1", new UpdatePreferences(RuntimeEnvironment.getApplication()).get("pref_target_ver"));
    }
}
