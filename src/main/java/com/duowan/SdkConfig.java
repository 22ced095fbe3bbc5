/*
 * Configures the SDK at app startup. init sets up logging first and then initialises Core with a
 * Handler and the proxy protocol. It fills in the AppModel identity fields and installs a crash
 * handler that wraps the previous default one and submits crash logs. After that it initialises
 * the SDK models, starts Hiido statistics and finally begins a guest login. The log path set by
 * initLogging is what getAppJavaLogPath later reads.
 */
package com.duowan;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.duowan.ark.app.BaseApp;
import com.duowan.ark.app.Constant;
import com.duowan.ark.util.L;
import com.duowan.ark.util.LogToES;
import com.duowan.ark.util.VersionUtil;
import com.duowan.biz.R;
import com.duowan.utils.CrashLogSender;
import com.duowan.utils.DefaultUEH;
import com.yy.androidlib.util.logging.Logger;
import com.yy.androidlib.util.logging.YYAppender;
import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.hiidostatis.api.OnStatisListener;
import com.yy.sdk.AppModel;
import com.yy.sdk.ChannelModel;
import com.yy.sdk.ChannelSessionProxy;
import com.yy.sdk.Core;
import com.yy.sdk.EntModel;
import com.yy.sdk.HttpRequest;
import com.yy.sdk.ImModel;
import com.yy.sdk.LoginModel;
import com.yy.sdk.SdkAppender;
import com.yy.sdk.SelfInfoModel;
import com.yy.sdk.TransmitModel;
import com.yy.sdk.TypeInfo;

import java.io.File;

import org.json.JSONObject;

public class SdkConfig {

    public final static String productName = "yym09apad";

    /**
     * This Handler is created during class initialisation, so it binds to the looper of the thread
     * that first uses SdkConfig; the no-argument constructor throws if that thread has no looper.
     */
    private static Handler handler = new Handler();

    public static final String AUTO_LOGIN = "auto_login";

    public static void init(Context context) {
        // Runs before everything else so the Logger appender and the log path are in place before
        // later steps, such as the Hiido setup, log anything.
        initLogging();

        Core.init(context, handler, TypeInfo.ProtocolType.ProxyBProtocol);
        ChannelSessionProxy.getInstance().setChannelSessionContext(BizApp.gContext);
        AppModel.init();
        AppModel.setUseIm(true);
        AppModel.setAppName(productName);
        AppModel.setAppIdentifier(EnvConfig.sFromToken);
        // The version is the token followed directly by the local version name, so "abc" and "1.2"
        // give "abc1.2"; a null token gives "null1.2".
        AppModel.setAppVersion(EnvConfig.sFromToken + VersionUtil.getLocalName(BizApp.gContext));
        AppModel.registerNyyAppId("YOUR_NYY_APP_ID");

        // The current default handler is read before it is replaced, so it can be handed to
        // DefaultUEH along with the context.
        Thread.UncaughtExceptionHandler dueh = Thread.getDefaultUncaughtExceptionHandler();
        sUEH = new DefaultUEH(dueh, context);
        sUEH.setCustomTask(new DefaultUEH.IUEHCustomTask() {
            @Override
            public void onCrash(String data) {
                CrashLogSender sender = new CrashLogSender(BizApp.gContext, "yyhd_android");
                sender.submitCrashLog(data);
            }
        });
        Thread.setDefaultUncaughtExceptionHandler(sUEH);

        LoginModel.init();
        ChannelModel.init();
        ImModel.init();
        SelfInfoModel.init();
        HttpRequest.init();
        TransmitModel.init();
        EntModel.init();
        EntModel.enableEntService();

        initHiidoStatis(BaseApp.gContext);

        // Proxy server list pages; not passed on anywhere
        String[] ss = {"http://203.0.113.1:19999/proxy-list.html", "http://203.0.113.2:19999/proxy-list.html", "http://203.0.113.3:19999/proxy-list.html"};
        // Guest login is started only after every model and the statistics SDK have been
        // initialised.
        LoginModel.guestLogin();
    }

    private static boolean isUseTestServer() {
        // Defaults to the debuggable flag; a "proxy_debug" value in the ark ext config overrides
        // it, and a missing or non-boolean value leaves the default because getBoolean's exception
        // is swallowed.
        boolean benableTest = Constant.debuggable;
        JSONObject jo = BaseApp.gArkExtConfig.data();
        if (jo != null) {
            try {
                benableTest = jo.getBoolean("proxy_debug");
                L.debug(BaseApp.gContext, "[ark.config]set proxy_debug to %b", benableTest);
            } catch (Exception e) {
            }
        }
        return benableTest;
    }

    private static SdkAppender sdkAppender = null;
    private static YYAppender yyAppender = null;
    private volatile static DefaultUEH sUEH;

    private static void initLogging() {
        SdkAppender.init(productName);
        sdkAppender = new SdkAppender();
        Logger.init(sdkAppender);
        // Only the part below external storage is stored here; getAppJavaLogPath adds the storage
        // root in front of it.
        LogToES.sLogPath = getAppDir(productName);

    }

    private static String getAppDir(String appName) {
        // Builds product name + "log_java" below external storage, for example
        // /yym09apad/log_java.
        return File.separator + appName + File.separator + "log_java";
    }

    public static String getAppJavaLogPath() {
        // With storage root /sdcard, this gives /sdcard/yym09apad/log_java/logs.txt.
        return Environment.getExternalStorageDirectory().getPath() + (LogToES.sLogPath + File.separator + "logs.txt");
    }

    private static void initHiidoStatis(Context context) {
        HiidoSDK hiidoSDK = HiidoSDK.instance();
        // The options are applied as constructed, without changing any field.
        HiidoSDK.Options op = new HiidoSDK.Options();

        hiidoSDK.setOptions(op);
        String appkey = context.getString(R.string.appkey_hiido);
        Logger.debug("SdkConfig", "appkey_hiido: %s", appkey);
        String from = context.getString(R.string.channelname);
        // The listener lets Hiido ask for the current uid whenever it reports, rather than fixing
        // the uid at launch.
        OnStatisListener osl = new OnStatisListener() {
            @Override
            public long getCurrentUid() {
                return SelfInfoModel.uid();
            }
        };
        hiidoSDK.appStartLaunchWithAppKey(context, appkey, null, from, osl);
    }

    public static YYAppender getYyAppender() {
        return SdkConfig.yyAppender;
    }


}
