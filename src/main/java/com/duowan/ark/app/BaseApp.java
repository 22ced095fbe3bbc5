/*
 * Application subclass that sets up process-wide state at startup and publishes it through static
 * fields. onCreate sets gContext and calls the initSdk hook, which must leave gArkConfig set. It
 * then loads the external override config, derives the Constant values, optionally enables
 * StrictMode and configures the image loader. Finally it creates the main-thread handler, the HTTP
 * client and the registered modules. Work posted through runAsync, including the launch event and
 * the module start call, runs on the main thread after onCreate returns. Terminate and low-memory
 * callbacks are forwarded as events.
 */
package com.duowan.ark.app;

import android.app.Application;
import android.app.Service;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import com.duowan.ark.def.E_Interface;
import com.duowan.ark.def.Event;
import com.duowan.ark.httpd.HTTPDModule;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.ui.widget.ArkToast;
import com.duowan.ark.util.FileUtils;
import com.duowan.ark.util.L;
import com.duowan.ark.util.LogToES;
import com.duowan.ark.util.NetworkModule;
import com.duowan.ark.util.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONObject;

public class BaseApp extends Application {

    public static ArkConfig gArkConfig = null;
    public static ArkExtConfig gArkExtConfig = null;
    public static Application gContext;

    public static AsyncHttpClient gAsyncHttpClient = null;
    public static HandlerThread gStartupThread = new HandlerThread(
            "GlobalStartupThread");
    public static Handler gStartupHandler = null;
    static {
        gStartupThread.start();
        gStartupHandler = new Handler(gStartupThread.getLooper());
    }

    public static Handler gMainHandler;
    
    public static Service gService;

    @Override
    public void onCreate() {

        super.onCreate();

        gContext = this;
        
        // Overridable hook. An override runs before the assertion below, which requires gArkConfig
        // to be non-null.
        initSdk();
        
        Utils.dwAssert(gArkConfig != null);
        // Must follow the assertion, because ArkExtConfig reads gArkConfig.common.path.
        // initConstant then reads gArkExtConfig, so this line must come before that call.
        gArkExtConfig = new ArkExtConfig();
        initConstant();

        if (Constant.debuggable) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads().detectDiskWrites().detectNetwork()
                    .penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
                    .penaltyLog().build());
            
            MobclickAgent.setDebugMode(true);
        }
        initLoadImageConfig();
        // Created on the main thread during onCreate. runAsync and runAsyncDelayed post to this
        // handler, so they can only be used from this point on.
        gMainHandler = new Handler();
        // Posting defers the launch event and the toast until onCreate has finished.
        runAsync(new Runnable() {
            @Override
            public void run() {
                Event.AppLaunched.send();
                if (gArkExtConfig.data() != null) {
                    //说明ark.config已经被加载好了
                    ArkToast.show("ark.config loaded!");
                }
            }
        });

        initAsyncHttpClient();
        startModules();

    }

    protected void initSdk() {
        
    }
    
    private void initAsyncHttpClient() {

        gAsyncHttpClient = new AsyncHttpClient();
        // Timeout of 3000 ms for the shared client.
        gAsyncHttpClient.setTimeout(3000);
    }

    private void initConstant() {

        Constant.debuggable = Utils.isDebugMode(gContext);
        JSONObject data = gArkExtConfig.data();
        if (data != null) {
            try {
                // getBoolean throws when the key is missing or not a boolean. The exception is
                // swallowed, so the value from the app's debug flag is kept.
                Constant.debuggable = data.getBoolean("constant_debuggable");
            } catch (Exception e) {
            }
        }

        // Compares the device manufacturer with "Genymotion", ignoring case.
        Constant.isVirtualMachine = Build.MANUFACTURER
                .equalsIgnoreCase("Genymotion");

        Constant.isStoreExist = FileUtils.externalStorageExist();

        Constant.mainThreadId = Looper.getMainLooper().getThread().getId();
        Constant.appNameResId = getApplicationInfo().labelRes;
        Constant.appIcon = getApplicationInfo().icon;

        if (Constant.debuggable) {
            L.LOG_LEVEL = Log.VERBOSE;
        }
        
        L.TAG = gArkConfig.log.tag;
        
        // Relative log directory placed under the configured common path, for example
        // "/<common.path>/logs".
        LogToES.sLogPath = "/" + gArkConfig.common.path + "/logs";
    }

    public void initLoadImageConfig() {

        File cacheDir = getApplicationContext().getCacheDir();
        // Images are capped at 600x600 in memory and on disc, and disc copies are saved as JPEG at
        // quality 75. Three loader threads run one level below normal priority, with a memory
        // cache of 13% and an unlimited disc cache in the app cache directory. Tasks are processed
        // in FIFO order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .memoryCacheExtraOptions(600, 600)
                .discCacheExtraOptions(600, 600, Bitmap.CompressFormat.JPEG, 75, null)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSizePercentage(13)
                .discCache(new UnlimitedDiscCache(cacheDir)).imageDownloader(new BaseImageDownloader(getApplicationContext()))
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .defaultDisplayImageOptions(
                        DisplayImageOptions.createSimple()).build();
        ImageLoader.getInstance().init(config);

    }

    @Override
    public void onTerminate() {
        Event.AppTerminate.send();
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {

        Event.AppLowMemory.send();
        super.onLowMemory();
    }
    
    /**
     * This does not run r on a background thread. It posts r to the main looper, so r runs later
     * on the main thread.
     */
    public static  void runAsync(Runnable r){
        gMainHandler.post(r);
    }
    
    public static  void runAsyncDelayed(Runnable r, long delayMillis){
        gMainHandler.postDelayed(r, delayMillis);
    }
    
    /**
     * Both modules are registered under "yy", and the HTTPD module only when
     * HTTPDModule.isNeedStart() is true. Subclasses can override this to register other modules.
     */
    public void onRegisterModules() {
        
        ModuleCenter.register(new NetworkModule(), "yy");
        if (HTTPDModule.isNeedStart()) {
            ModuleCenter.register(new HTTPDModule(), "yy");
        }
    }
    
    /**
     * Modules are registered synchronously. E_start is posted, so every registered module is
     * started only after onCreate returns.
     */
    protected void startModules() {
        onRegisterModules();
        runAsync(new Runnable(){
            @Override
            public void run() {
                ModuleCenter.callInterface(E_Interface.E_start);
            }});
    }
}
