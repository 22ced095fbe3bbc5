/*
 * Downloads the images and voice clips referenced by rich messages, and only while Wi-Fi is
 * active. Both public entry points skip messages that MessageUtils reports as normal, extract
 * their image and voice entries, and pass them to downloadUrl. The two entry points differ only in
 * the isP2P flag, which chooses between UserInfoService's P2P download and a scheduled HTTP
 * request. Only entries whose content is a URL are fetched, images already present at their local
 * path are skipped, and the target path is derived from the URL for each media type.
 */
package com.duowan.mobile.im.utils;

import android.util.Log;

import com.duowan.mobile.httpservice.YyHttpRequestWrapper.ScheduleDownloadRequest;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.YyHttpRequestPriority;
import com.duowan.mobile.im.UserInfoService;
import com.duowan.mobile.im.im.UploadImCommon;
import com.duowan.mobile.im.im.UploadImCommon.MediaType;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.model.LoginInfo.ProxyType;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.YLog;

import java.util.Collection;
import java.util.List;

public class DownloadRichMsgUtil {

    private static final String TAG = "imdebug";

    /**
     * Uses the P2P route. When Wi-Fi is inactive it returns before touching msgList; otherwise
     * msgList must be non-null.
     */
    public static void downloadRichMessage(Collection<String> msgList) {
        if (!NetworkUtils.isWifiActive()) {
            YLog.debug(TAG, "downloadRichMessage, no wifi");
            return;
        }
        YLog.debug(TAG, "downloadRichMessage, wifi is active");
        for (String msg: msgList) {
            if (MessageUtils.isNormalMsg(msg)) {
                continue;
            }
            downloadUrl(MessageUtils.getImageInfo(msg), MediaType.SCREEN_SHOT, true);
            downloadUrl(MessageUtils.getVoiceInfo(msg), MediaType.AUDIO, true);
        }
    }

    private static void downloadUrl(List<MessageUtils.TaggedInfo> list, MediaType type, boolean isP2P) {
        // An empty or absent list of tagged entries is a no-op.
        if (FP.empty(list)) {
            return;
        }
        for (MessageUtils.TaggedInfo info: list) {
            if (!MessageUtils.isUrl(info.content)) {
                continue;
            }
            if (!isNeedDownload(info.content, type)) {
                continue;
            }
            // On the P2P route a URL whose transfer is already running is skipped, and the entry
            // never falls through to HTTP.
            if (isP2P) {
                UserInfoService p2pService = YService.getInstance().getBizModel(UserInfoService.class);
                Log.d("p2p", "DownloadRichMsgUtil.downloadUrl, url = " + info.content);
                if (!p2pService.isP2PRunning(info.content)) {
                    Log.d("p2p", "DownloadRichMsgUtil.downloadUrl, call p2pDownload");
                    p2pService.p2pDownload(info.content, getLocalPath(info.content, type));
                }
                continue;
            }
            // Image and voice requests are built the same way, except that voice requests also get
            // the voice download proxies from LoginInfo.
            if (type == UploadImCommon.MediaType.SCREEN_SHOT) {
                YLog.debug(TAG, "downloadRichMessage, try to download image");
                ScheduleDownloadRequest request = new ScheduleDownloadRequest(info.content, 
                        getLocalPath(info.content, type), YyHttpRequestPriority.Default, 1);
                request.perform();
            } else {
                YLog.debug(TAG, "downloadRichMessage, try to download voice");
                ScheduleDownloadRequest request = new ScheduleDownloadRequest(info.content, 
                        getLocalPath(info.content, type), YyHttpRequestPriority.Default, 1);
                request.mProxyList = LoginInfo.getInstance().getDownloadProxy(ProxyType.Voice);
                request.perform();
            }
        }

    }

    /**
     * Same flow as downloadRichMessage, but with plain HTTP requests instead of P2P.
     */
    public static void downloadByHttp(Collection<String> msgList) {
        if (!NetworkUtils.isWifiActive()) {
            YLog.debug(TAG, "downloadRichMessage, no wifi");
            return;
        }
        YLog.debug(TAG, "downloadByHttp, wifi is active");
        for (String msg: msgList) {
            if (MessageUtils.isNormalMsg(msg)) {
                continue;
            }
            downloadUrl(MessageUtils.getImageInfo(msg), MediaType.SCREEN_SHOT, false);
            downloadUrl(MessageUtils.getVoiceInfo(msg), MediaType.AUDIO, false);
        }
    }

    /**
     * Only images are checked for an existing local file, and audio is always downloaded. For
     * example, an image URL whose derived local path already holds an image returns false.
     */
    private static boolean isNeedDownload(String url, MediaType type) {
        if (type != MediaType.SCREEN_SHOT) {
            return true;
        }
        String localFile = getLocalPath(url, type);
        if (MessageUtils.isImage(localFile)) {
            return false;
        }
        return true;
    }

    /**
     * Returns null for any media type other than images and audio.
     */
    private static String getLocalPath(String url, MediaType type) {
        switch (type) {
        case SCREEN_SHOT:
            return MessageUtils.getImagePathFromUrl(url);
        case AUDIO:
            return MessageUtils.getVoicePathFromUrl(url);
        default:
            return null;
        }
    }
}
