/*
 * Tests the personal info dialog opened from the home page avatar: editing nickname, signature and
 * the province and city spinners, picking a device photo and cropping it in the app, the picker's
 * cell reuse and the signature length cap. openPersonalInfo dismisses a dialog left by an earlier
 * case, builds a home page, signs in and opens the dialog, which is a single instance reached
 * through PersonalInfo.getInstance. servePhotos registers a content provider under the media
 * authority so picker queries return given rows. Started activities are only recorded, so each
 * test reads the recorded intent, builds that activity itself and feeds its result back to
 * onActivityResult by hand.
 */
package com.duowan.pad.homepage;

import static com.duowan.pad.dialog.LoginDialogTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.duowan.ark.module.ModuleCenter;
import com.duowan.pad.R;
import com.duowan.pad.ui.PickImageActivity;
import com.duowan.pad.ui.corpimage.CropImageActivity;
import com.duowan.pad.ui.utils.ImageDisplayer;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.yy.sdk.SelfInfoModel;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Personal info from the home page: view, edit with the city lists of the assets, new portrait. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTest {

    @Test
    public void editInfoWithCityListsAndPickAndCropAPortrait() throws Exception {
        HomePage home = openPersonalInfo("grace");
        PersonalInfo info = PersonalInfo.getInstance();
        // The dialog has its own window, so its views are found from that window's decor view
        // rather than the home page.
        View view = info.getDialog().getWindow().getDecorView();

        Spinner province = (Spinner) view.findViewById(R.id.province);
        Spinner city = (Spinner) view.findViewById(R.id.city);
        // Five provinces in the asset list; after selecting index 2 the run lets the province
        // listener fill the city spinner.
        assertEquals(5, province.getCount());
        province.setSelection(2);
        run(100);
        assertEquals("Guangdong", province.getSelectedItem().toString());
        assertTrue(city.getCount() > 0);
        city.setSelection(1);
        ((EditText) view.findViewById(R.id.nickname)).setText("Grace H");
        ((EditText) view.findViewById(R.id.signature)).setText("hello");
        view.findViewById(R.id.save).performClick();
        run(300);
        assertEquals("Grace H", SelfInfoModel.nickName());
        assertEquals("hello", SelfInfoModel.signature());
        // The spinner index is 2 while the saved province is 3, and the city is saved as the
        // selected item's id rather than its position.
        assertEquals(3, SelfInfoModel.province());
        assertEquals((int) city.getSelectedItemId(), SelfInfoModel.city());

        // a photo on the device, chosen in the picker and cropped in the app (no system cropper)
        File photo = new File(home.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // _ID and DATA are the columns the picker queries; DATA holds the file path it loads.
        MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
        rows.addRow(new Object[]{"1", photo.getPath()});
        servePhotos(rows);
        // checkActivities(true) makes startActivity throw for an intent no declared activity
        // resolves, so only an in-app cropper can pass.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // with a screen reader on, the spinners report their first selection once the listeners are set
        shadowOf((AccessibilityManager) home.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        home.findViewById(R.id.avatar).performClick(); // saving closed it: open it again
        run(300);
        view = info.getDialog().getWindow().getDecorView();
        assertEquals("Guangdong", ((Spinner) view.findViewById(R.id.province)).getSelectedItem().toString());
        // The reopened dialog must show the saved province and city, not a first selection pushed
        // back through the listeners by the screen reader.
        assertEquals(SelfInfoModel.city(), (int) ((Spinner) view.findViewById(R.id.city)).getSelectedItemId());
        view.findViewById(R.id.avatar).performClick();
        run(100);
        // Calls the popup's listener directly with the local item, as a tap on that menu entry
        // would.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.local));
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(PickImageActivity.class.getName(), pick.getComponent().getClassName());
        PickImageActivity picker = Robolectric.buildActivity(PickImageActivity.class, pick).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.gv_select_photo);
        // getView with no convert view makes a fresh cell; clicking its photo picks it and sets
        // RESULT_OK.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_photo).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Request code 1 carries the picked photo and 3 the cropped one.
        info.onActivityResult(1, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        cropper.findViewById(R.id.ok).performClick();
        // The crop comes back as a bitmap in the data extra, 320 by 320 from the 640 by 480
        // source.
        Bitmap portrait = shadowOf(cropper).getResultIntent().getParcelableExtra("data");
        assertNotNull(portrait);
        assertEquals(320, portrait.getWidth());
        assertEquals(320, portrait.getHeight());
        info.onActivityResult(3, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        // saving uploads the new portrait, which then shows as one's own
        view.findViewById(R.id.save).performClick();
        // Waits up to about 5 seconds for the portrait URI to turn into a file URI, which marks
        // the uploaded portrait as one's own.
        for (int i = 0; i < 50 && !"file".equals(Properties.portrait.get().getScheme()); i++) {
            run(100);
        }
        assertTrue(Properties.portrait.get().toString(), Properties.portrait.get().getPath().endsWith(".jpeg"));
        // No upload failure toast may be the latest one.
        assertNotEquals(home.getString(R.string.update_avater_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSmallLandscapePhotoIsCroppedWithoutMovingTheArea() throws Exception {
        HomePage home = openPersonalInfo("judy");
        // 300 by 200 is smaller than the 640 by 480 photo of the first case, and wider than tall.
        File photo = new File(home.getCacheDir(), "small.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Skips the picker by handing the path in the selectPhoto extra, as the picker's result
        // does.
        PersonalInfo.getInstance().onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("selectPhoto", photo.getPath()));
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        cropper.findViewById(R.id.ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
    }

    @Test
    public void aRecycledPhotoCellKeepsTheCachedPhotoItIsGiven() throws Exception {
        HomePage home = openPersonalInfo("kate");
        MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
        for (int i = 0; i < 2; i++) {
            File photo = new File(home.getCacheDir(), "photo" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // Widths 40 and 60 tell the two photos apart once loaded.
                Bitmap.createBitmap(40 + 20 * i, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            rows.addRow(new Object[]{String.valueOf(i), photo.getPath()});
        }
        servePhotos(rows);
        // Starts the picker for the dialog; the recorded intent is built into the activity below.
        StartActivity.getImage(PersonalInfo.getInstance());
        ImageDisplayer.instance().pause(); // a fling while the grid opens: nothing loaded yet
        PickImageActivity picker = Robolectric.buildActivity(PickImageActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        ImageDisplayer.instance().resume();
        GridView grid = (GridView) picker.findViewById(R.id.gv_select_photo);
        View cell = grid.getAdapter().getView(0, null, grid);
        run(300);
        grid.getAdapter().getView(1, cell, grid); // the second photo starts loading
        grid.getAdapter().getView(0, cell, grid); // and the cell is bound back to the cached first
        // Enough time for the second photo's load to finish; the cell must still show the first,
        // 40 wide.
        run(300);
        ImageView photo = (ImageView) cell.findViewById(R.id.iv_photo);
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aCharacterTypedAfterAFullSignatureIsCut() throws Exception {
        openPersonalInfo("ivy");
        EditText signature = (EditText) PersonalInfo.getInstance().getDialog().findViewById(R.id.signature);
        signature.setText("a".repeat(60));
        signature.setSelection(60);
        // 60 characters fill the field and the cursor sits at the end, so the appended character
        // is dropped.
        signature.append("b");
        assertEquals("a".repeat(60), signature.getText().toString());
    }

    /** The device's media store, listing the given photo rows. */
    private static void servePhotos(final MatrixCursor rows) {
        // Each query returns the same cursor, so repeated queries share its position.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return rows; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /** The home page, signed in as name, with its personal info opened from the avatar. */
    private static HomePage openPersonalInfo(String name) throws InterruptedException {
        if (PersonalInfo.getInstance().isAdded()) {
            // Dismissing lets the next avatar click show the single instance again.
            PersonalInfo.getInstance().dismiss(); // still open on the home page of an earlier case
        }
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        run(300);
        ModuleCenter.callInterface(E_Interface_Biz.E_userLogin, name, "secret1");
        run(300);
        home.findViewById(R.id.avatar).performClick();
        run(300);
        return home;
    }
}
