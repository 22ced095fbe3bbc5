package com.yy.mobile;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;

/**
 * A UI handler that YYHandlerMgr delivers messages to. Its methods marked with
 * {@link MessageHandler} for a message type are called on the handler's looper with the
 * arguments that were passed to notify2UIThread (msg.obj holds them as an Object[]).
 */
public class YYHandler extends Handler {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface MessageHandler {
        int message();
    }

    public YYHandler(Looper looper) {
        super(looper);
    }

    private Method methodFor(int msgType) {
        for (Class<?> c = getClass(); c != null && c != YYHandler.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                MessageHandler mh = m.getAnnotation(MessageHandler.class);
                if (mh != null && mh.message() == msgType) {
                    return m;
                }
            }
        }
        return null;
    }

    public boolean canHandleMessage(int msgType) {
        return methodFor(msgType) != null;
    }

    @Override
    public void handleMessage(Message msg) {
        Method m = methodFor(msg.what);
        if (m == null) {
            return;
        }
        Object[] params = (Object[]) msg.obj;
        Object[] args = new Object[m.getParameterTypes().length];
        for (int i = 0; params != null && i < args.length && i < params.length; i++) {
            args[i] = params[i];
        }
        try {
            m.setAccessible(true);
            m.invoke(this, args);
        } catch (Exception e) {
            Log.e("YYHandler", "message " + msg.what + " failed in " + m.getName(), e);
        }
    }
}
