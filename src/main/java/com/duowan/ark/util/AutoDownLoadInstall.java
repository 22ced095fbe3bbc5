/*
 * Downloads an APK through ArkDownLoadProgress, checks it against an expected MD5 and opens the
 * system package installer. The static start builds an instance whose constructor resolves the
 * target file and wires a listener. The private start then installs an existing file whose MD5
 * already matches, or deletes it and downloads it again. A failed download is retried once. A
 * second failure or an MD5 mismatch is reported to the weakly held DownLoadResult and sent as an
 * AutoDownLoadInstallStateChanged event.
 */
package com.duowan.ark.util;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.duowan.ark.R;
import com.duowan.ark.app.BaseApp;
import com.duowan.ark.def.Event;
import com.duowan.ark.ui.widget.ArkDownLoadProgress;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;

public class AutoDownLoadInstall {

  private String mFileMD5 = null;
  private ArkDownLoadProgress mDownLoad = null;
  private File mDownLoadFile = null;
  private boolean mReTried = false;
  /**
   * The result is held weakly, so the callback is skipped once the caller's object has been
   * garbage-collected.
   */
  private WeakReference<DownLoadResult> mDownLoadResult = null;

  private AutoDownLoadInstall(String filePath, String fileMD5, final int notifyId, DownLoadResult result) {
    mFileMD5 = fileMD5;
    mDownLoadResult = new WeakReference<DownLoadResult>(result);

    createFile(filePath);

    // init ArkDownLoadProgress;
    mDownLoad = new ArkDownLoadProgress(notifyId, mDownLoadFile, new ArkDownLoadProgress.DownLoadListener() {
      @Override
      public void onSuccess(File file) {
        // With a null expected MD5 any finished download is accepted. Otherwise a mismatch fails
        // at once without a retry.
        if (mFileMD5 != null && !isValidFile(file)) {
          if (mDownLoadResult != null && mDownLoadResult.get() != null) {
            mDownLoadResult.get().onFailuer(new IllegalStateException("file md5 mismatch"), file, null);
          }
          Event.AutoDownLoadInstallStateChanged.send(notifyId, DOWNLOAD_FAILUER);
          mDownLoad.cancle();
          mDownLoad = null;
          return;
        }

        if (mDownLoadResult != null && mDownLoadResult.get() != null) {
          mDownLoadResult.get().onSuccess();
        }
        Event.AutoDownLoadInstallStateChanged.send(notifyId, DOWNLOAD_SUCCESS);
        mDownLoad.cancle();
        mDownLoad = null;
        install(file);
      }

      @Override
      public void onFailuer(Throwable t, File file, URI url) {
        if (mReTried) {
          if (mDownLoadResult != null && mDownLoadResult.get() != null) {
            mDownLoadResult.get().onFailuer(t, file, url);
          }
          Event.AutoDownLoadInstallStateChanged.send(notifyId, DOWNLOAD_FAILUER);
          mDownLoad.cancle();
          mDownLoad = null;
        } else {
          mReTried = true;
          if (mDownLoadFile != null && mDownLoadFile.exists()) {
            mDownLoadFile.delete();
          }
          
          // This is the only retry. It reuses the URL reported by the failure, after the partial
          // file has been deleted.
          mDownLoad.asyncDownLoad(url.toString());
        }
      }
    });
  }

  public static void start(String filePath, String fileMD5, String downLoadUrl, int notifyId, int icon, int title,
      DownLoadResult result) {
    AutoDownLoadInstall adli = new AutoDownLoadInstall(filePath, fileMD5, notifyId, result);
    adli.start(downLoadUrl, icon, title, notifyId);
  }

  /**
   * Status codes sent with AutoDownLoadInstallStateChanged: 0 means downloading, 1 success and 2
   * failure.
   */
  public static int DOWNLOADING = 0;
  public static int DOWNLOAD_SUCCESS = DOWNLOADING + 1;
  public static int DOWNLOAD_FAILUER = DOWNLOAD_SUCCESS + 1;

  private void start(String downLoadUrl, int icon, int title, int notifyId) {
    mDownLoad.cancle();
    Event.AutoDownLoadInstallStateChanged.send(notifyId, DOWNLOADING);

    // A file already present with a matching MD5 is installed without downloading. If the path was
    // empty, mDownLoadFile stays null and neither branch runs.
    if (isValidFile(mDownLoadFile)) {
      Event.AutoDownLoadInstallStateChanged.send(notifyId, DOWNLOAD_SUCCESS);
      install(mDownLoadFile);
    } else if (mDownLoadFile != null) {
      // 暂时采取重新下载的策略吧
      if (mDownLoadFile.exists()) {
        // A mismatching file is deleted so the download starts from nothing.
        mDownLoadFile.delete();
      }
      mDownLoad.setNotifyRes(icon, title, R.string.file_downloading);
      mDownLoad.asyncDownLoad(downLoadUrl);
    }
  }

  private void install(File file) {
    // Makes the file world-readable so the separate installer process can open it.
    file.setReadable(true, false);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive").addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK);
    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0. send() then
    // launches the installer.
    PendingIntent installIntent = PendingIntent.getActivity(BaseApp.gContext, 0, intent,
        PendingIntent.FLAG_CANCEL_CURRENT);
    try {
      installIntent.send();
    } catch (PendingIntent.CanceledException e) {
    }
  }

  private void createFile(String fullFilePath) {
    // 按最简处理生成文件路径, "/test/test.txt"
    // 可按需要做逻辑处理生成自己容易管理的文件
    if (!fullFilePath.isEmpty()) {
      // Splits at the last slash: "/test/test.txt" gives the directory "/test" and the name
      // "test.txt". A path without a slash uses "/" as its directory.
      int lastDivide = fullFilePath.lastIndexOf("/");
      String dir, fileName;
      if (-1 == lastDivide) {
        dir = "/";
        fileName = fullFilePath;
      } else {
        dir = fullFilePath.substring(0, lastDivide);
        fileName = fullFilePath.substring(lastDivide + 1);
      }

      mDownLoadFile = FileUtils.createFileOnSD(dir, fileName);
      if (null == mDownLoadFile) {
        // If the SD-card file cannot be created, a file of the same name in app-internal storage
        // is used instead.
        mDownLoadFile = BaseApp.gContext.getFileStreamPath(fileName);
      }
    }
  }

  private boolean isValidFile(File file) {
    return file != null && file.exists() && StringUtils.equal(mFileMD5, Utils.fileMd5(file), false);
  }

  public interface DownLoadResult {
    public void onSuccess();

    public void onFailuer(Throwable t, File file, URI url);
  }
}
