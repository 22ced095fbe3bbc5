/*
 * Starts uploads of local media files and profile photos. upload hands an existing file to the
 * UserInfoService P2P uploader under a download URL. uploadByHttp and uploadPhoto build multipart
 * form entries from the current LoginInfo and perform a high-priority FormSubmitRequest through an
 * upload proxy. Each method returns false only when its precondition fails (file missing or
 * PictureInfo invalid); true means a transfer was started or already running, not that it
 * finished.
 */
package com.duowan.mobile.im.utils;

import com.duowan.mobile.httpservice.YyHttpRequestWrapper.FormEntry;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.FormSubmitRequest;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.YyHttpRequestPriority;
import com.duowan.mobile.im.UserInfoService;
import com.duowan.mobile.im.im.UploadImCommon;
import com.duowan.mobile.im.model.PictureInfo;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.Base64;
import com.duowan.mobile.utils.BasicFileUtils;

import java.util.ArrayList;
import java.util.List;

public class UploadMediaUtils {

    /**
     * Defaults smallFile to false.
     */
    public static boolean upload(String path, UploadImCommon.MediaType type) {
        return upload(path, type, false);
    }

    public static boolean upload(String path, UploadImCommon.MediaType type, boolean smallFile) {
        boolean isUpload = true;
        String destUrl = UploadImCommon.getDownloadUrl(path, type, smallFile);
        if (BasicFileUtils.isFileExisted(path)) {
            UserInfoService service = YService.getInstance().getBizModel(UserInfoService.class);
            // When a P2P transfer for this path is already running, nothing new starts, yet true
            // is still returned.
            if (!service.isP2PRunning(path)) {
                service.p2pUpload(destUrl, path);
            }
        } else {
            isUpload = false;
        }
        return isUpload;
    }

    public static boolean uploadByHttp(String path, UploadImCommon.MediaType type, boolean smallFile) {
        boolean isUpload = true;
        String destUrl = UploadImCommon.getUploadUrl(path, type, smallFile);
        if (BasicFileUtils.isFileExisted(path)) {
            LoginInfo loginInfo = LoginInfo.getInstance();
            List<FormEntry> entrys = new ArrayList<FormEntry>();
            // The form carries the account's uid, passport, password, Base64-encoded cookie and
            // the destination URL, with the file itself sent under the "screenshot" field.
            entrys.add(new FormEntry(FormEntry.Type.String, "uid", String.valueOf(loginInfo.getUid())));
            entrys.add(new FormEntry(FormEntry.Type.String, "passport", loginInfo.getPassport()));
            entrys.add(new FormEntry(FormEntry.Type.String, "password", loginInfo.getPassword()));
            entrys.add(new FormEntry(FormEntry.Type.String, "cookie", Base64.encodeToString(loginInfo.getCookie())));
            entrys.add(new FormEntry(FormEntry.Type.String, "dest", destUrl));
            entrys.add(new FormEntry(FormEntry.Type.File, "screenshot", path));
            FormSubmitRequest request = new FormSubmitRequest(path, entrys,
                    loginInfo.getUploadProxy(LoginInfo.ProxyType.Image), YyHttpRequestPriority.High, 1);
            // The request keeps the file path as its context object.
            request.mContextObject = path;
            request.perform();
        } else {
            isUpload = false;
        }
        return isUpload;
    }

    public static boolean uploadPhoto(int uid, int source, PictureInfo info) {
        boolean isUpload = true;
        if (info.isValid()) {
            LoginInfo loginInfo = LoginInfo.getInstance();
            List<FormEntry> entrys = new ArrayList<FormEntry>();
            // The form's uid comes from LoginInfo, and source is sent as picid.
            entrys.add(new FormEntry(FormEntry.Type.String, "uid", String.valueOf(loginInfo.getUid())));
            entrys.add(new FormEntry(FormEntry.Type.String, "picid", String.valueOf(source)));
            // Each file part is added only if that file exists, so the request may carry both, one
            // or neither image and is performed in every case.
            if (BasicFileUtils.isFileExisted(info.clipPath)) {
                entrys.add(new FormEntry(FormEntry.Type.File, "full", info.clipPath));
            }
            if (BasicFileUtils.isFileExisted(info.oriFilePath)) {
                entrys.add(new FormEntry(FormEntry.Type.File, "orig", info.oriFilePath));
            }
            FormSubmitRequest request = new FormSubmitRequest(info.oriFilePath,
                    entrys, loginInfo.getUploadProxy(LoginInfo.ProxyType.Picture),
                    YyHttpRequestPriority.High, 1);
            // Here the whole PictureInfo, not a path, is the request's context object.
            request.mContextObject = info;
            request.perform();
        } else {
            isUpload = false;
        }
        return isUpload;
    }
}
