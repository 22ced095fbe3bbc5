package com.yy.sdk;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.androidlib.util.sdk.LibraryLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;

/**
 * The bridge to the native SDK core. Models send packed requests with an operation id through
 * callNative and read the packed reply. The core reports events by calling onEvent with one packed
 * event: the callback interface (its name below com.yy.sdk.callback, nested ones as
 * "LoginCallback$Login"), the method name, then the method's arguments. Each event is unpacked on
 * the handler given to init and delivered through NotificationCenter.
 */
public class Core {

    private static final String TAG = "Core";
    private static final String LIBRARY = "yysdk";

    private static Handler sHandler;

    public static void init(Context context, Handler handler, TypeInfo.ProtocolType protocolType) {
        init(context, handler, null, protocolType);
    }

    /** soFilePath, when given, is the full path of the native library to load. */
    public static void init(Context context, Handler handler, String soFilePath, TypeInfo.ProtocolType protocolType) {
        sHandler = handler;
        if (soFilePath == null) {
            LibraryLoader.load(context, LIBRARY, Core.class.getClassLoader());
        } else {
            System.load(soFilePath);
        }
        PackHelper pack = new PackHelper();
        pack.push(context.getFilesDir().getAbsolutePath());
        pack.push(protocolType.getValue());
        initNative(pack.array());
    }

    private static native void initNative(byte[] data);

    public static native byte[] callNative(int op, byte[] data);

    /** Sends a request and gives a reader over the reply, or null when there is no reply. */
    private static UnPackHelper send(int op, PackHelper pack) {
        byte[] reply = callNative(op, pack == null ? null : pack.array());
        return reply == null ? null : new UnPackHelper(ByteBuffer.wrap(reply));
    }

    /** Packs the arguments in order, sends them, and gives a reader over the reply or null. */
    static UnPackHelper call(int op, Object... args) {
        PackHelper pack = new PackHelper();
        for (Object arg : args) {
            pack.push(arg);
        }
        return send(op, pack);
    }

    /** Called by the native core with one packed event; it is delivered on the init handler. */
    static void onEvent(final byte[] data) {
        Handler handler = sHandler;
        if (handler == null) {
            Log.w(TAG, "event before init dropped");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(data);
            }
        });
    }

    static void dispatch(byte[] data) {
        UnPackHelper unpack = new UnPackHelper(ByteBuffer.wrap(data));
        String type = unpack.popString();
        String name = unpack.popString();
        Class<?> callback;
        try {
            callback = Class.forName("com.yy.sdk.callback." + type);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "unknown callback " + type);
            return;
        }
        for (Method method : callback.getMethods()) {
            if (method.getName().equals(name)) {
                Type[] types = method.getGenericParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = unpack.pop(types[i]);
                }
                try {
                    method.invoke(NotificationCenter.INSTANCE.getObserver(callback), args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new IllegalStateException(cause);
                }
                return;
            }
        }
        Log.w(TAG, "unknown event " + type + "." + name);
    }
}
