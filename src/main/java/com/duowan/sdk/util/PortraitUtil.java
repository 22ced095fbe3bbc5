/*
 * Handles user portraits: it launches a square crop, saves and uploads a new avatar, and serves
 * built-in system portraits by numeric id. loadPortrait must run before getLocalSysPortrait,
 * because it fills the static map that the lookup reads from a zip in the assets. Ids outside the
 * two known ranges fall back to a bundled default image.
 */
package com.duowan.sdk.util;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.duowan.Ln;
import com.duowan.ark.app.BaseApp;
import com.duowan.ark.util.L;
import com.duowan.pad.R;
import com.duowan.pad.ui.corpimage.CropUtils;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.sdk.def.E_Interface_Biz;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 处理头像
 */
public class PortraitUtil {
    private static Map<String, Bitmap> sysPortraitMap = null;

    public static void startCropActivity(Fragment fragment, Uri uri) {
        final Intent intent = new Intent();

        // The extras ask the crop activity for a 1:1 crop scaled to 320 by 320 as JPEG, returned
        // as data in the result intent.
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", true);
        StartActivity.crop(fragment, intent);
    }

    /**
     * 上传新头像，并更新本
     */
    public static void uploadNewAvatarAndUpdate(final Bitmap newAvatar) {
        Ln.post(new Runnable() {
            @Override
            public void run() {
                Bitmap uploadAvatar = newAvatar;
                {
                    //保证头像尺寸大于100*100
                    int width = uploadAvatar.getWidth();
                    int height = uploadAvatar.getHeight();

                    // If either side is below 100, for example 80 by 200, the whole image is
                    // resized to 100 by 100 with CropUtils.
                    if (width < 100 || height < 100) {
                        uploadAvatar = CropUtils.resizeImage(uploadAvatar, 100, 100);
                    }
                }

                String diskPath = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append("/").append(BaseApp.gArkConfig.common.path).append("/").append("avatar/").toString();
                File diskDir = new File(diskPath);
                if (!diskDir.exists()) {
                    diskDir.mkdirs();
                }

                // The file name comes from the bitmap's hash code, inside the avatar folder of the
                // configured path on external storage.
                diskPath += uploadAvatar.hashCode() + ".jpeg";
                FileOutputStream fs;
                try {
                    fs = new FileOutputStream(diskPath);
                } catch (FileNotFoundException e) {
                    L.error("uploadavatar", e);
                    // If the file cannot be opened, nothing is uploaded.
                    return;
                }
                uploadAvatar.compress(Bitmap.CompressFormat.JPEG, 100, fs);

                try {
                    if (fs != null) {
                        fs.close();
                    }
                } catch (IOException e) {
                }

                final String myAvatarPath = diskPath;

                BaseApp.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        // The portrait update is called with the saved file path, handed off
                        // through runAsync.
                        Ln.call(E_Interface_Biz.E_updateMyPortrait, myAvatarPath);
                    }
                });
            }
        });
    }

    //读取系统头像
    public static void loadPortrait() {
        try {
            InputStream sysPortraitZipStream = BaseApp.gContext.getAssets().open("portrait/sysPortrait.zip");
            if (sysPortraitZipStream != null) {
                // Replaced on each call, so a reload discards the earlier bitmaps.
                sysPortraitMap = new HashMap<String, Bitmap>();

                byte temp[] = new byte[1024];
                // The asset is copied to the files directory first because ZipFile opens a file by
                // path, not a stream.
                File file = new File(BaseApp.gContext.getFilesDir() + File.separator + "sysPortrait.zip");
                file.deleteOnExit();
                file.createNewFile();
                OutputStream o = new FileOutputStream(file);
                int len = sysPortraitZipStream.read(temp);
                while ((len) > 0) {
                    o.write(temp, 0, len);
                    len = sysPortraitZipStream.read(temp);
                }
                o.flush();
                sysPortraitZipStream.close();
                o.close();

                ZipFile zipFile = new ZipFile(BaseApp.gContext.getFilesDir() + File.separator + "sysPortrait.zip");
                Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory()) {
                        InputStream ips = zipFile.getInputStream(entry);
                        L.debug("PortraitUtil", "sysPortraitZipPath: %s", ips);
                        // Each non-directory entry is decoded and stored under its name inside the
                        // zip, such as "default_head.png" or "person_123.png".
                        sysPortraitMap.put(entry.getName(), BitmapFactory.decodeStream(ips));
                        ips.close();
                    }
                }
                zipFile.close();
            }
        } catch (IOException e) {
            L.error("PortraitUtil", "get assets zip file fail");
        }
    }

    public static Bitmap getLocalSysPortrait(long id) {

        if (id >= 10001 && id <= 10055) {
            return sysPortraitMap.get("default_head.png");
        } else if (id >= 10100 && id <= 10163) {
            // Dropping the first two digits keeps the last three, so id 10123 becomes
            // "person_123.png".
            return sysPortraitMap.get("person_" + String.valueOf(id).substring(2) + ".png");
        }

        return BitmapFactory.decodeResource(BaseApp.gContext.getResources(), R.drawable.background_default_portrait);
    }

    public static boolean isPortraitIdValid(long id) {
        // Mirrors the two ranges in getLocalSysPortrait, so both must change together.
        return (id >= 10001 && id <= 10055) || (id >= 10100 && id <= 10163);
    }
}
