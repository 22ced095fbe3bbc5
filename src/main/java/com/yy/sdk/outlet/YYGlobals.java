/*
 * Keeps one connection to LorlaTorService and hands out its remote managers. bound starts an
 * asynchronous bind; the ServiceConnection fills sYYClient when the service connects and tells the
 * optional bind listener. Each accessor first calls checkClient, which rebinds with the saved
 * context if the binder is gone, and then throws if no client is present yet. unbound releases the
 * binding and clears the context, client and listener, which also stops further automatic
 * rebinding.
 */
package com.yy.sdk.outlet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.yy.sdk.call.ICallManager;
import com.yy.sdk.linkd.ILinkd;
import com.yy.sdk.service.IYYClient;
import com.yy.sdk.service.LorlaTorService;
import com.yy.sdk.stat.IStatManager;
import com.yy.sdk.util.Log;

/**
 * Process-wide binding to LorlaTorService. All state is static, so one binding serves the whole app.
 */
public class YYGlobals {

    private static Context sContext;
    /**
     * Cleared by unbound, so it must be set again before the next bind to receive the callback.
     */
    private static IServiceBindListener sBoundListener;
    private static IYYClient sYYClient;
    public static void setBindListener(IServiceBindListener listener) {
        sBoundListener = listener;
    }

    private static ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i("lorlator-svc", "### service connected.");
            // Until this runs, sYYClient stays null, so accessors called right after bound throw
            // IllegalStateException.
            sYYClient = IYYClient.Stub.asInterface(iBinder);

            if (sBoundListener != null) {
                sBoundListener.onYYServiceBound(true);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i("lorlator-svc", "### service disconnected.");
            // The listener is not told of a disconnect; the next accessor call sees a null client
            // and rebinds through checkClient.
            sYYClient = null;
        }
    };

    synchronized static public void bound(Context context) {
        if (isBound()) {
            Log.w("lorlator-svc", "yyglobals.bound but already bound.");
            return;
        }
        Log.i("lorlator-svc", "yyglobals.bound");
        sContext = context;
        Intent it = new Intent(sContext, LorlaTorService.class);
        Log.e("lorlator-svc", "### start bind service.");
        // BIND_AUTO_CREATE creates the service if it is not already running.
        sContext.bindService(it, sConnection, Context.BIND_AUTO_CREATE);
    }

    synchronized static public void unbound() {
        Log.i("lorlator-svc", "yyglobals.unbound");
        // Without a saved context there is no binding to release, so a repeated unbound does
        // nothing.
        if (sContext != null) {
            Log.e("lorlator-svc", "### start unbind service.");
            sContext.unbindService(sConnection);
            sContext = null;
            sYYClient = null;
            sBoundListener = null;
        }
    }

    static public boolean isBound() {
        // Copying the static into a local means a disconnect between the null check and
        // isBinderAlive cannot cause a NullPointerException.
        IYYClient client = sYYClient;
        return client != null && client.asBinder().isBinderAlive();
    }

    private static void checkClient() {
        // After unbound, sContext is null, so the accessors no longer rebind and simply throw.
        if (!isBound() && sContext != null) {
            bound(sContext);
        }
    }

    public static IYYClient client() {
        checkClient();
        return sYYClient;
    }

    public static ILinkd linkd() {
        checkClient();
        IYYClient client = sYYClient;
        if (client == null) {
            throw new IllegalStateException("linkd YYService is not bound yet");
        }
        // A RemoteException here is logged and null is returned, so callers must handle a null
        // manager as well as the exception above.
        ILinkd linkd = null;
        try {
            linkd = client.linkd();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return linkd;
    }

    public static ICallManager callManager() {
        checkClient();
        IYYClient client = sYYClient;
        if (client == null) {
            throw new IllegalStateException("callmanager YYService is not bound!");
        }
        ICallManager ihm = null;
        try {
            ihm = client.callManager();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ihm;
    }

    public static IStatManager statManager() {
        checkClient();
        IYYClient client = sYYClient;
        if (client == null) {
            throw new IllegalStateException("callmanager YYService is not bound!");
        }
        IStatManager ihm = null;
        try {
            ihm = client.statManager();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ihm;
    }

    public interface IServiceBindListener {
        void onYYServiceBound(boolean bindsuc);
    }
}
