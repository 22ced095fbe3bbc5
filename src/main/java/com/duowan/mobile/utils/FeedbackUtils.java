/*
 * Sends a crash log or user feedback as a form submission and reports the outcome through a
 * FeedbackCallback. sendFeedback builds the common device and app fields, then adds the log type,
 * app id and content. It performs the request and then registers mCallback with
 * YyHttpServiceNotifier. When a form-submit result arrives, the handler unregisters itself in a
 * background run and tells the callback whether the result was Success. Because the handler
 * removes itself after each result, every send registers it again.
 */
package com.duowan.mobile.utils;

import android.os.Build;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.httpservice.HttpResultBase.Result;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.FormEntry;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.FormSubmitRequest;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.FormSubmitResult;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.YyHttpRequestPriority;
import com.duowan.mobile.httpservice.YyHttpServiceNotifier;
import com.duowan.mobile.service.CallbackHandler;
import com.duowan.mobile.service.EventNotifyCenter.MessageHandler;
import com.duowan.mobile.service.YService;

import java.util.ArrayList;
import java.util.List;

/**
 * log/feedback
 */
public final class FeedbackUtils {

    private static final String URL = "http://feedback-service.example/post";
    private static final String LOGTYPE = "logtype";
    private static final String LOG1 = "log1";
    private static final String FEEDBACK = "feedback";
    private static final String APPID = "appid";

    private static final String APPPLATFORM = "appplatform";
    private static final String APP_PLATFORM_ANDROID = "2";
    private static final String APPVER = "appver";
    private static final String UID = "uid";
    private static final String YYNUMBER = "yynumber";
    private static final String NET = "net";
    private static final String IMEI = "imei";
    private static final String VENDOR = "vendor";
    private static final String MODEL = "model";
    private static final String OSVER = "osver";

    /**
     * Handles FORM_SUBMIT_RESULT messages. A null result counts as failure.
     */
    private CallbackHandler mCallback = new CallbackHandler() {
        @MessageHandler(message = YyHttpServiceNotifier.CallbackMsg.FORM_SUBMIT_RESULT)
        public void onFormSubmitResult(final FormSubmitResult result) {
            YLog.verbose(this, "FeedbackUtils onFormSubmitResult result: %s, content: %s",
                    result != null ? result.mResult : "null", result != null ? result.content
                            : "null");
            // Unregistering and reporting happen through YService.asyncRun, not on the thread that
            // delivered the message.
            YService.asyncRun(new Runnable() {
                @Override
                public void run() {
                    YyHttpServiceNotifier.remove(mCallback);
                    if (result == null) {
                        reportResult(false);
                    } else {
                        reportResult(result.mResult == Result.Success);
                    }
                }
            });
        }
    };

    public enum LogType {
        crash, feedback;
    }

    /**
     * Receives the outcome. If it is null, the outcome is only logged as an error.
     */
    private FeedbackCallback mFeedbackCallback;

    public FeedbackUtils(FeedbackCallback callback) {
        mFeedbackCallback = callback;
    }

    public void sendFeedback(LogType logtype, String appid, String content, int uid, int imid) {
        YLog.info(this, "FeedbackUtils sendFeedback logType:%s, appid:%s, uid: %d, imid: %d",
                logtype, appid, uid, imid);
        List<FormEntry> list = getQueryFormEntrylist(uid, imid);
        list.add(new FormEntry(FormEntry.Type.String, LOGTYPE, logtype.name()));
        list.add(new FormEntry(FormEntry.Type.String, APPID, appid));
        // A crash log is sent as ZipData under log1. Feedback text is sent as a plain string under
        // feedback.
        if (logtype == LogType.crash) {
            list.add(new FormEntry(FormEntry.Type.ZipData, LOG1, content));
        } else {
            list.add(new FormEntry(FormEntry.Type.String, FEEDBACK, content));
        }
        sendReq(list);
        // Registered after perform(). The handler stays registered until a result arrives.
        YyHttpServiceNotifier.add(mCallback);
    }

    private void sendReq(List<FormEntry> list) {
        YLog.verbose(this, "FeedbackUtils sendReq");
        FormSubmitRequest req =
                new FormSubmitRequest(URL, list, null, YyHttpRequestPriority.Default, 3);
        req.perform();
    }

    /**
     * uid and imid become decimal strings. The imei may be the stored UUID from
     * BasicUtils.getImei. Vendor, model and OS version come from Build.
     */
    private List<FormEntry> getQueryFormEntrylist(int uid, int imid) {
        String appver = ServiceConfig.getInstance().getClientVersion();
        String net = getNet();
        String imei = BasicUtils.getImei();
        String vendor = Build.MANUFACTURER;
        String model = Build.MODEL;
        String osver = Build.VERSION.RELEASE;

        List<FormEntry> list = new ArrayList<FormEntry>();
        list.add(new FormEntry(FormEntry.Type.String, APPPLATFORM, APP_PLATFORM_ANDROID));
        list.add(new FormEntry(FormEntry.Type.String, APPVER, appver));
        list.add(new FormEntry(FormEntry.Type.String, UID, uid + ""));
        list.add(new FormEntry(FormEntry.Type.String, YYNUMBER, imid + ""));
        list.add(new FormEntry(FormEntry.Type.String, NET, net));
        list.add(new FormEntry(FormEntry.Type.String, IMEI, imei));
        list.add(new FormEntry(FormEntry.Type.String, VENDOR, vendor));
        list.add(new FormEntry(FormEntry.Type.String, MODEL, model));
        list.add(new FormEntry(FormEntry.Type.String, OSVER, osver));
        return list;
    }

    private String getNet() {
        // Network codes: 2G gives "1", 3G gives "2", Wi-Fi gives "3", and any other type stays
        // "0".
        String net = "0";
        int type =
                NetworkUtils.getMyNetworkType(ServiceConfig.getInstance().context());
        if (type == NetworkUtils.NET_2G) {
            net = "1";
        } else if (type == NetworkUtils.NET_3G) {
            net = "2";
        } else if (type == NetworkUtils.NET_WIFI) {
            net = "3";
        }
        return net;
    }

    private void reportResult(boolean succ) {
        YLog.info(this, "FeedbackUtils reportResult: %b", succ);
        if (mFeedbackCallback != null) {
            mFeedbackCallback.onResult(succ);
        } else {
            YLog.error(this, "FeedbackUtils reportResult mFeedbackCallback is null");
        }
    }

    /**
     * onResult gets true only when the submit result is Success.
     */
    public interface FeedbackCallback {
        void onResult(boolean succ);
    }
}
