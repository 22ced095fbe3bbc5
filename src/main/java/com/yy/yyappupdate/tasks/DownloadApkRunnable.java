/*
 * Runs the download stage of an update on a worker thread. It fetches and parses the update config
 * XML, then either reuses a verified package already on disk or downloads one into a ".tmp" file,
 * renames it to the final path and checks its MD5 against the hash from the config. Both HTTP
 * steps report through inner listener classes that set mDLConfigSuccess and mDLApkSuccess, and
 * executeTask reads each flag right after its Http call, so a later step runs only if the listener
 * has set the flag by then. Results reach IDownloadApkCallback on the main thread through
 * notifyInMainThread and are also sent through UpdateResultReporter.
 */
package com.yy.yyappupdate.tasks;

import com.yy.yyappupdate.AppUpdateRequestFactory;
import com.yy.yyappupdate.callback.IDownloadApkCallback;
import com.yy.yyappupdate.http.Http;
import com.yy.yyappupdate.http.HttpService;
import com.yy.yyappupdate.log.ULog;
import com.yy.yyappupdate.utility.MD5Util;
import com.yy.yyappupdate.utility.UpdateInfoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 下载阶段的任务。
 *
 */
class DownloadApkRunnable extends UpdateTaskBase implements ControllableTask {
    private IDownloadApkCallback mCallback;

    /**
     * Set only by DLUpdateConfigCallback, after the config was parsed and apkUrl and apkMd5 were
     * stored; every step after the config download depends on it.
     */
    private boolean mDLConfigSuccess = false;
    /**
     * Set only when the copy loop reached end of stream without a cancel or an exception; the
     * rename and the final MD5 check depend on it.
     */
    private boolean mDLApkSuccess = false;
    /**
     * volatile because cancel runs on a different thread from the copy loop, which polls this flag
     * once per read.
     */
    private volatile boolean mIsCancel = false;
    /**
     * Set by UpdateTaskFactory.makeControllable; stays null for a task that was never made
     * controllable.
     */
    private DelegateTaskController mController;

    public DownloadApkRunnable(AppUpdateRequestFactory.UpdateRequest request,
                               TaskEngine.MainThreadNotifier notifier,
                               IDownloadApkCallback callback) {
        super(request, notifier);

        mCallback = callback;
    }

    @Override
    public void setController(DelegateTaskController controller) {
        mController = controller;
    }

    @Override
    public void run() {
        executeTask();

        // Runs after every outcome, whether success, failure or cancel; the null check covers
        // tasks created without a controller.
        if (mController != null) {
            mController.mTaskController = null;
        }
    }

    @Override
    public void cancel() {
        // Only raises the flag. Nothing is posted to the callback, and the download stops at its
        // next read with the partial temp file left in place.
        mIsCancel = true;
    }

    private void executeTask() {
        //1. 下载升级配置文件
        String[] xmlUrls = UpdateInfoUtil.getUpdateConfigUrl(mRequest.mInfo);
        // The callback posts success or failure itself; here only the flag it sets decides whether
        // to go on.
        Http.get(xmlUrls, new DLUpdateConfigCallback());
        //2. 检测更新文件是否已经存在
        if (mDLConfigSuccess) {
            // A file at the final path that matches apkMd5 is reused with code 903 and no
            // download. A mismatching file is deleted inside the check, so the download branch
            // starts with no final file.
            if (checkIsUpdateFileExist()) { //检测更新文件是否已经存在
                postDownLoadApkResult(true, 903);
            } else {
                //3. 下载更新文件
                String[] apkUrls = UpdateInfoUtil.getDownloadApkUrl(mRequest.mInfo);
                ensureDirExists();
                String tmpFilePath = getUpdateFilePath() + ".tmp";
                File tmpFile = new File(tmpFilePath);
                // The temp path is the final path with ".tmp" appended, e.g. "x.apk" becomes
                // "x.apk.tmp"; DLApkCallback renames it to the final path on success.
                Http.download(apkUrls, tmpFilePath, new DLApkCallback(tmpFile));
                if (mDLApkSuccess) {
                    //4. 校验更新文件是否完好
                    String updateFilePath = getUpdateFilePath();
                    File updateFile = new File(updateFilePath);
                    // Checks the final path, not the temp file, because the callback has already
                    // renamed it by this point.
                    if (!isUpdateFileValid(updateFile)) {
                        // 如果校验失败，判定为下载失败
                        ULog.e("[Download Apk] download apk invalid! filePath:%s", updateFilePath);
                        postDownLoadApkResult(false, 4);
                        reportResult(0, 204);
                        return;
                    }
                    //下载阶段成功，回调用户进入安装阶段
                    postDownLoadApkResult(true, 902);
                    reportResult(1, 900);
                }
            }
        }
    }

    /**
     * Both the reuse check and the rename target use this path, which is computed from the request
     * info and context.
     */
    private String getUpdateFilePath() {
        return UpdateInfoUtil.getUpdateFilePath(mRequest.mInfo, mRequest.mContext);
    }

    /**
     * 检测更新文件是否已经存在
     * @return 是否已经存在
     */
    private boolean checkIsUpdateFileExist() {
        // 检测更新文件是否已经存在
        String updateFilePath = getUpdateFilePath();
        File updateFile = new File(updateFilePath);
        // Returns true only for an existing file whose MD5 matches. A failed delete is only logged
        // before returning false.
        if (updateFile.exists()) {
            if (!isUpdateFileValid(updateFile)) {
                // 如果校验失败，删除重新下载
                boolean res = updateFile.delete();
                ULog.i("[Download Apk] found invalid file path=%s and delete res=%s ",
                        updateFilePath, Boolean.toString(res));
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查安装包是否有效
     * @param updateFile 更新安装包
     * @return true 可用，false 无效
     */
    private boolean isUpdateFileValid(File updateFile) {
        String updateFileMd5 = MD5Util.fileMd5(updateFile);
        String netMd5 = mRequest.mInfo.apkMd5;
        // The comparison ignores case, so "ABC1" and "abc1" match.
        return updateFileMd5.equalsIgnoreCase(netMd5);
    }

    /**
     * On success mPrivateStateFlag becomes 2 on the main thread before the callback runs. Codes
     * used in this class: 903 reuse, 902 verified download, 3 HTTP or I/O failure, 4 MD5 mismatch.
     */
    private void postDownLoadApkResult(final boolean success,final int statusCode){
        notifyInMainThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    mRequest.mPrivateStateFlag = 2;
                }

                if (mCallback != null){
                    mCallback.onDownloadApkStatus(success, statusCode, null);
                }
            }
        });
    }

    /**
     * Builds a one-off reporter from the request context and info. stateCode is 1 only for the
     * verified download and 0 on every failure path in this class.
     */
    private void reportResult(int stateCode, int sCode) {
        UpdateResultReporter reporter = new UpdateResultReporter.Builder()
                .context(mRequest.mContext)
                .stateCode(stateCode)
                .sCode(sCode)
                .initFromUpdateInfo(mRequest.mInfo)
                .build();
        reporter.report();
    }

    /**
     * A failed mkdirs is only logged and does not stop the task.
     */
    private void ensureDirExists() {
        File dirFile = new File(mRequest.mInfo.mDetailInfo.apkFilePath);
        if (!dirFile.exists()) {
            if (!dirFile.mkdirs()) {
                ULog.e("[Download Apk] mkdirs return false");
            }
        }
    }

    /**
     * Reads the root "version" attribute and the "url" and "hash" attributes of the first "apk"
     * element, and stores them in the shared request info.
     */
    private class DLUpdateConfigCallback implements HttpService.onHttpConnectListener {

        @Override
        public void onHttpConnectedSuccess(int resCode, HttpService.onHttpConnectListener.HttpResponse response) {
            // A non-200 answer is handled like a failed connection: code 1 and report 101.
            if (resCode != 200) {
                ULog.e("[Download Config] resCode Error, resCode:%d", resCode);
                postResult(1, null);
                reportResult(0, 101);
                return;
            }

            InputStream inputStream;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // If the parser does not support this feature, the exception is ignored and parsing
            // goes on with the factory defaults.
            try {
                // 禁止DOCTYPE声明，防止外部实体注入
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            String newVer = null;
            String apkurl = null;
            String apkhash = null;
            try {
                inputStream = response.getInputStream();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(inputStream);
                Element root = document.getDocumentElement();

                // 检测版本号
                newVer = root.getAttribute("version");
                if (UpdateInfoUtil.isStringEmptyOrNull(newVer)) {
                    throw new IllegalStateException("version is null");
                } else {
                    // newVersion is stored before url and hash are checked, so a later failure
                    // still leaves the new version in the request info while apkUrl and apkMd5
                    // keep their old values.
                    mRequest.mInfo.newVersion = newVer;
                }

                // 检测url地址
                Element apkElement = (Element) root.getElementsByTagName("apk").item(0);
                apkurl = String.valueOf(apkElement.getAttribute("url"));
                if (UpdateInfoUtil.isStringEmptyOrNull(apkurl)) {
                    throw new IllegalStateException("apkurl is null");
                }

                // 检测hash值
                apkhash = String.valueOf(apkElement.getAttribute("hash"));
                if (UpdateInfoUtil.isStringEmptyOrNull(apkhash)) {
                    throw new IllegalStateException("apkhash is null");
                } else {
                    // Drops everything up to and including the first '}', e.g. "{x}abc123" becomes
                    // "abc123"; a hash without '}' is kept whole.
                    int index = apkhash.indexOf('}');
                    if (index != -1) {
                        apkhash = apkhash.substring(index + 1);
                    }
                }

                mRequest.mInfo.apkUrl = apkurl;
                mRequest.mInfo.apkMd5 = apkhash;
                // Set only after both fields are stored, so executeTask never goes on with a
                // half-filled config.
                mDLConfigSuccess = true;

                postResult(901, apkurl);
            } catch (Exception e) {
                ULog.e("[Download Config] parse error, newVer=%s, apkUrl=%s, apkMd5=%s, exception:%s",
                        newVer, apkurl, apkhash, e.toString());
                postResult(2, null);
                reportResult(0, 103);
            }
        }

        @Override
        public void onHttpConnectedFailed(String message) {
            ULog.e("[Download Config] parse error, message:%s", message);
            postResult(1, null);
            reportResult(0, 101);
        }

        private void postResult(final int statusCode,final String apkUrl){
            notifyInMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null){
                        mCallback.onDownloadUpdateConfigStatus(statusCode, apkUrl);
                    }
                }
            });
        }
    }

    /**
     * Copies the response body into the temp file, posts progress, and renames the file to the
     * final path once the stream ends without a cancel or an error.
     */
    private class DLApkCallback implements HttpService.onHttpConnectListener{
        private File mTmpFile;

        public DLApkCallback(File tmpFile) {
            mTmpFile = tmpFile;
        }

        @Override
        public void onHttpConnectedSuccess(int resCode, HttpService.onHttpConnectListener.HttpResponse response) {
            // 206 is accepted for a partial response that is appended to the existing temp file;
            // any other code counts as a download failure (3, report 203).
            if (resCode != 200 && resCode != 206) {
                ULog.e("[Download Apk] resCode Error, resCode:%d", resCode);
                postDownLoadApkResult(false, 3);
                reportResult(0, 203);
                return;
            }

            OutputStream output = null;
            InputStream input;
            long totalWrite = 0;
            int contentLength = response.getContentLength();
            String tmpFilePath = "";
            String updateFilePath = "";

            try {
                ensureDirExists();
                updateFilePath = getUpdateFilePath();
                tmpFilePath = mTmpFile.getPath();

                // 206 时以追加方式写入临时文件，已下载部分计入总长度；200 时覆盖重写
                output = new FileOutputStream(mTmpFile, resCode == 206);
                // The length is read after the stream is opened. With 200 the file has just been
                // truncated, so this is 0; with 206 it is the bytes kept from before. Example:
                // 3,000,000 bytes on disk and a response length of 2,000,000 give a total of
                // 5,000,000, and progress starts at 3,000,000.
                totalWrite = mTmpFile.length();
                contentLength += totalWrite;
                byte[] data = new byte[4096];
                int count;
                input = response.getInputStream();

                while ((count = input.read(data)) != -1) {
                    // Returning here leaves mDLApkSuccess false, so there is no rename, callback
                    // or report; finally still closes the stream.
                    if (mIsCancel) {
                        ULog.i("[Download Apk]Task Cancel! totalWrite=%d, tmpFilePath=%s, tmpFileSize=%d",
                                totalWrite, mTmpFile.getPath(), mTmpFile.length());
                        return;
                    }

                    totalWrite += count;
                    output.write(data, 0, count);
                    // One progress post per read of up to 4096 bytes, and only when the total
                    // length is positive.
                    if (contentLength > 0) {
                        postDownloadProgress(contentLength, totalWrite);
                    }
                }
                // The flag is set before finally closes the stream, and the rename below runs
                // after the close, so a closed file is what gets moved.
                mDLApkSuccess = true;
            } catch (Exception e) {
                ULog.e("[Download Apk] download error, updateFilePath=%s, tmpFilePath=%s, excpetion:%s",
                        updateFilePath, mTmpFile.getPath(), e.toString());
                // The flag stays false, so nothing is renamed and executeTask posts no further
                // result.
                postDownLoadApkResult(false, 3);
                reportResult(0, 203);
            } finally {
                try {
                    if (output != null)
                        output.close();
                } catch (IOException ignored) {
                }
            }

            if (mDLApkSuccess) {
                // A failed rename is only logged; executeTask still goes on to check the final
                // path.
                renameFile(tmpFilePath, updateFilePath);
            }
        }


        @Override
        public void onHttpConnectedFailed(String message) {
            ULog.e("[Download Apk] download error, message:%s", message);
            postDownLoadApkResult(false, 3);
            reportResult(0, 203);
        }

        /**
         * The parameters are final copies, so each posted Runnable carries the counts from its own
         * read even if it runs later.
         */
        private void postDownloadProgress(final long fileSize, final long totalDownload) {
            notifyInMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onDownloadApkProgress(fileSize, totalDownload);
                    }
                }
            });
        }

        private void renameFile(String oldName, String newName) {
            File tmpFile = new File(oldName);
            File updateFile = new File(newName);
            if (!tmpFile.renameTo(updateFile)) {
                ULog.e("[Download Apk] rename file error, oldName=%s, newName=%s", oldName, newName);
            }
        }
    }
}
