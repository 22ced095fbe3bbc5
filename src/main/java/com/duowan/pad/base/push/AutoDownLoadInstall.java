/*
 * Downloads a package file to a local path, checks its MD5 and launches the system installer for
 * it. start builds an instance whose DownLoadProgress listener handles what follows. On success, a
 * file whose MD5 matches, or any file when no MD5 was given, is installed; otherwise the caller's
 * result gets a failure. A failed download is retried once from the same URI after the partial
 * file is deleted. If a file with a matching MD5 already exists at the target path, it is
 * installed without downloading.
 */
package com.duowan.pad.base.push;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.duowan.ark.util.FileUtils;
import com.duowan.ark.util.StringUtils;
import com.duowan.ark.util.Utils;
import com.duowan.pad.LiveShowApp;
import com.duowan.pad.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;

public class AutoDownLoadInstall {
    private String mFileMD5 = null;
    private DownLoadProgress mDownLoad = null;
    private File mDownLoadFile = null;
    /**
     * Set on the first failure, so the second failure is reported as final.
     */
    private boolean mReTried = false;
    /**
     * Weak, so a pending download does not keep the caller's callback alive; results are dropped
     * once it has been collected.
     */
    private WeakReference<DownLoadResult> mDownLoadResult = null;

    private AutoDownLoadInstall(String filePath, String fileMD5, int notifyId, DownLoadResult result) {
        mFileMD5 = fileMD5;
        mDownLoadResult = new WeakReference<DownLoadResult>(result);
        createFile(filePath);
        mDownLoad = new DownLoadProgress(notifyId, mDownLoadFile, new DownLoadProgress.DownLoadListener() {
            @Override
            public void onSuccess(File file) {
                if (mFileMD5 == null ||
                        isValidFile(file)) {
                    if (mDownLoadResult != null && mDownLoadResult.get() != null) {
                        mDownLoadResult.get().onSuccess();
                    }

                    // Cancels the notification and request handle before releasing the helper and
                    // starting installation.
                    mDownLoad.cancle();
                    mDownLoad = null;
                    install(file);
                } else {
                    if (mDownLoadResult != null && mDownLoadResult.get() != null) {
                        mDownLoadResult.get().onFailuer(new IllegalStateException("md5 mismatch"), file, null);
                    }

                    mDownLoad.cancle();
                    mDownLoad = null;
                }
            }

            @Override
            public void onFailuer(Throwable error, File file, URI uri) {
                if (mReTried) {
                    if (mDownLoadResult != null && mDownLoadResult.get() != null) {
                        mDownLoadResult.get().onFailuer(error, file, uri);
                    }

                    mDownLoad.cancle();
                    mDownLoad = null;
                } else {
                    mReTried = true;
                    if (mDownLoadFile != null && mDownLoadFile.exists()) {
                        mDownLoadFile.delete();
                    }
                    // Retries from the URI the failed request used.
                    mDownLoad.asyncDownLoad(uri.toString());
                }
            }
        });
    }

    public static void start(String filePath, String fileMD5, String downLoadUrl, int notifyId, int iconId,
                             int messageId, DownLoadResult result) {
        // Resolves the message resource through the application context, then delegates.
        start(filePath, fileMD5, downLoadUrl, notifyId, iconId, LiveShowApp.gContext.getText(messageId), result);
    }

    public static void start(String filePath, String fileMD5, String downLoadUrl, int notifyId, int iconId,
                             CharSequence message, DownLoadResult result) {
        AutoDownLoadInstall adli = new AutoDownLoadInstall(filePath, fileMD5, notifyId, result);
        adli.start(downLoadUrl, iconId, message);
    }

    private void start(String downLoadUrl, int iconId, CharSequence message) {
        // Clears any leftover notification before deciding. No request exists yet at this point,
        // so only the notification is affected.
        mDownLoad.cancle();

        // A file already at the target path with a matching MD5 is installed directly. If
        // createFile produced no file because the path was empty, nothing happens and no result
        // callback fires.
        if (isValidFile(mDownLoadFile)) {
            install(mDownLoadFile);
        } else if (mDownLoadFile != null) {
            if (mDownLoadFile.exists()) {
                mDownLoadFile.delete();
            }

            mDownLoad.setNotifyRes(iconId, message, R.string.file_downloading);
            mDownLoad.asyncDownLoad(downLoadUrl);
        }
    }

    /**
     * Makes the file readable by all so the package installer can open it, then fires an
     * ACTION_VIEW intent with the APK MIME type through a PendingIntent. A cancelled intent is
     * ignored.
     */
    private void install(File file) {
        file.setReadable(true, false);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent installIntent = PendingIntent.getActivity(LiveShowApp.gContext, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        try {
            installIntent.send();
        } catch (PendingIntent.CanceledException e) {
        }

    }

    /**
     * 在 SD 卡上创建下载文件，失败时改用应用私有目录
     *
     * @param fullFilePath,文件路径，必须是，相对路径
     */
    private void createFile(String fullFilePath) {
        if (!fullFilePath.isEmpty()) {
            String rootDir = FileUtils.getSDYYRootDir();

            String dirPath = null;
            String fileName = null;
            // Splits at the last slash: "apk/app.apk" gives directory "apk", concatenated directly
            // with rootDir, and name "app.apk". A bare name uses "/" as the directory.
            int index = fullFilePath.lastIndexOf("/");
            if (-1 == index) {
                dirPath = "/";
                fileName = fullFilePath;
            } else {
                dirPath = fullFilePath.substring(0, index);
                fileName = fullFilePath.substring(index + 1);
            }

            mDownLoadFile = FileUtils.createFileOnSD(rootDir + dirPath, fileName);
            // Falls back to a file of the same name in the app's private files directory.
            if (mDownLoadFile == null)
                mDownLoadFile = LiveShowApp.gContext.getFileStreamPath(fileName);
        }
    }

    /**
     * A null or missing file is never valid; otherwise the file's MD5 is compared with mFileMD5
     * through StringUtils.equal.
     */
    private boolean isValidFile(File file) {
        return (file != null) && file.exists() &&
                (StringUtils.equal(mFileMD5, Utils.fileMd5(file), false));
    }

    /**
     * Callbacks for the caller. onSuccess fires before installation starts. onFailuer gets the
     * download error, file and URI, or an IllegalStateException on MD5 mismatch.
     */
    public interface DownLoadResult {
        public void onSuccess();

        public void onFailuer(Throwable error, File file, URI uri);
    }
}
