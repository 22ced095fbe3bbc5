/*
 * Checks reporting through ReportDialog on a home page with a 64×48 bitmap, and through
 * ReportUploader on its own. In the dialog, a blank reason only shows a hint toast, while a real
 * reason sends one upload to the report action that carries the shot as PNG bytes. The services'
 * upload list is what the asserts read. A second test points the uploader at an address the
 * services refuse and expects only onFail.
 */
package com.duowan.pad.report;

import static com.duowan.pad.dialog.LoginDialogTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.EditText;

import com.duowan.pad.R;
import com.duowan.pad.homepage.HomePage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import webservices.WebServices;

/** Reporting a user: the shot and the reason go to the report service; an empty reason does not. */
@RunWith(RobolectricTestRunner.class)
public class ReportDialogTest {

    @Test
    public void reportIsUploadedOnlyWithAReason() throws Exception {
        WebServices services = WebServices.start();
        // reset empties the recorded uploads, so the counts below cover only this test.
        services.reset();
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ReportDialog dialog = new ReportDialog(home, shot);
        dialog.show();
        run(300);
        EditText reason = (EditText) dialog.findViewById(R.id.report_reason);
        // A reason of only spaces counts as empty, so no upload is made.
        reason.setText("  ");
        dialog.findViewById(R.id.commit_btn).performClick();
        assertEquals(home.getString(R.string.str_hint_for_edit_report), ShadowToast.getTextOfLatestToast());
        assertTrue(services.uploads.isEmpty());

        reason.setText("Rude words in the public chat");
        dialog.findViewById(R.id.commit_btn).performClick();
        // Polls up to 100 runs of 50 ms until the dialog closes after the upload.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) run(50);
        assertFalse(dialog.isShowing());
        assertEquals(home.getString(R.string.errcode_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, services.uploads.size());
        assertTrue(services.uploads.get(0).startsWith("/reportSubmit!clientReport.action"));
        // the shot goes as its PNG bytes (the stand-in keeps each part as UTF-8 text)
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG signature's first byte is not valid UTF-8 and decodes to U+FFFD, so the decoded
        // shot must start with that character followed by PNG.
        String sent = new String(png.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(sent.startsWith("\uFFFDPNG") && services.uploads.get(0).contains("reportImg=" + sent));
    }

    /** A report that the service does not take is told as failed, not as sent. */
    @Test
    public void aReportTheServiceRefusesIsToldAsFailed() throws Exception {
        WebServices.start();
        ReportUploader uploader = new ReportUploader();
        uploader.setUploadUrl("http://report.example/closed");
        // An empty image is enough here, since only the refused response path is checked.
        uploader.setImageData(new byte[0]);
        final List<String> told = new ArrayList<String>();
        uploader.setUploadResponseListener(new ReportUploader.UploadResponseListener() {
            public void onSuccess() { told.add("sent"); }
            public void onFail() { told.add("failed"); }
        });
        uploader.upload();
        for (int i = 0; i < 100 && told.isEmpty(); i++) run(50);
        // The listener must be called exactly once, and only with onFail.
        assertEquals(Arrays.asList("failed"), told);
    }
}
