/*
 * A single instance holds the model map and a ProtoDispatcher. getBizModel builds models on demand
 * and registers each as both parser and handler before starting it. A daemon HandlerThread, made
 * on first use, runs all the async and service-thread posts.
 */
package com.duowan.mobile.service;

import android.os.Handler;
import android.os.HandlerThread;

import com.duowan.mobile.parser.ConnectProtoNative;
import com.duowan.mobile.parser.ConnectProtoParser;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.protocol.IProtoParser;
import com.duowan.mobile.protocol.ProtoDispatcher;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The host of the mobile framework: the connect manager, the business models (made on request,
 * see IBizModel), the parsers and handlers of incoming protos, and the service thread that runs
 * posted work.
 */
public final class YService {
    private static final String TAG = "YService";
    private static final YService sInstance = new YService();

    /**
     * Insertion order is kept, and base models are put in before the model that needs them. Login
     * and logout therefore reach the bases first.
     */
    private final Map<Class<?>, IBizModel> mModels = new LinkedHashMap<Class<?>, IBizModel>();
    private final ProtoDispatcher mDispatcher = new ProtoDispatcher();
    private Handler mHandler;

    private YService() {
    }

    public static YService getInstance() {
        return sInstance;
    }

    public static ConnectManager getConnectManager() {
        return ConnectManager.getInstance();
    }

    /** The model of that class, made, registered and started on first request. */
    public <T extends IBizModel> T getBizModel(Class<T> cls) {
        // The lock is reentrant, so the recursive calls for base models on the same thread do not
        // block.
        synchronized (mModels) {
            IBizModel model = mModels.get(cls);
            if (model == null) {
                try {
                    // Requires an accessible no-argument constructor; if it fails, null is
                    // returned and nothing is registered.
                    model = cls.newInstance();
                } catch (Exception e) {
                    YLog.error(TAG, "cannot make model %s: %s", cls.getName(), e);
                    return null;
                }
                // The base classes must not lead back to this class. The class is not in the map
                // yet, so the recursion would not end.
                for (Class<?> base : model.basedModels()) {
                    // asSubclass throws ClassCastException for a listed class that is not an
                    // IBizModel.
                    getBizModel(base.asSubclass(IBizModel.class));
                }
                mModels.put(cls, model);
                addProtoParser(model);
                addProtoHandler(model);
                // start runs while the lock is held, so other callers of getBizModel wait until it
                // returns.
                model.start();
            }
            return cls.cast(model);
        }
    }

    private List<IBizModel> models() {
        synchronized (mModels) {
            // The copy lets onLogin and onLogout run without the lock and call getBizModel. A
            // model made during the loop is not in the copy.
            return new ArrayList<IBizModel>(mModels.values());
        }
    }

    public void syncLoginForModels() {
        for (IBizModel m : models()) {
            m.onLogin();
        }
    }

    public void syncLogoutForModels() {
        for (IBizModel m : models()) {
            m.onLogout();
        }
    }

    public void ignorePush(ConnectProtoParser.PushType type, boolean ignore) {
        getConnectManager().writeProto(ConnectProtoNative.toUpdateIgnorePushReq(type, ignore));
    }

    public static void addProtoParser(IProtoParser parser) {
        getConnectManager().getDataChannel().addProtoParser(parser);
    }

    public static void removeProtoParser(IProtoParser parser) {
        getConnectManager().getDataChannel().removeProtoParser(parser);
    }

    public static void addProtoHandler(IProtoHandler handler) {
        sInstance.mDispatcher.add(handler);
    }

    public static void removeProtoHandler(IProtoHandler handler) {
        sInstance.mDispatcher.remove(handler);
    }

    /** Hands the proto to every handler, each on its own thread. */
    public static void handleProto(IProto proto) {
        sInstance.mDispatcher.dispatch(proto);
    }

    /**
     * Being static synchronized, the method makes the thread exactly once. The thread is a daemon,
     * so it does not keep the process alive. asyncRun and runInServiceThread both post here.
     */
    private static synchronized Handler handler() {
        if (sInstance.mHandler == null) {
            HandlerThread t = new HandlerThread(TAG);
            t.setDaemon(true);
            t.start();
            sInstance.mHandler = new Handler(t.getLooper());
        }
        return sInstance.mHandler;
    }

    public static void asyncRun(Runnable r) {
        handler().post(r);
    }

    public static void asyncDelayRun(Runnable r, long delay, TimeUnit unit) {
        // The delay is converted to milliseconds; for example, 3 SECONDS becomes a 3000 ms delay.
        handler().postDelayed(r, unit.toMillis(delay));
    }

    public static void runInServiceThread(Runnable r) {
        handler().post(r);
    }

    public static void removeServiceTask(Runnable r) {
        handler().removeCallbacks(r);
    }

    /** Loads a native library; one that can't be had is logged and left out. */
    public static boolean loadLibrary(String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (Throwable e) {
            YLog.error(TAG, "load library %s failed: %s", name, e);
            return false;
        }
    }
}
