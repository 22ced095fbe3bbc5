package com.duowan.ark.module;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * A business module. It is registered with ModuleCenter under a dotted path (the parent's path,
 * then mName), sends its events to the handlers connected there, and keeps its data by name.
 */
public class Module {
    public static Handler gMainHandler = new Handler(Looper.getMainLooper());
    public static Context gMainContext = null;

    protected String mName = null;
    private final Map<String, ModuleData> mDatas = new HashMap<String, ModuleData>();

    public String name() {
        return mName;
    }

    public synchronized void addData(ModuleData data) {
        mDatas.put(data.name(), data);
    }

    public synchronized void removeData(ModuleData data) {
        mDatas.remove(data.name());
    }

    public synchronized boolean containsData(ModuleData data) {
        return mDatas.get(data.name()) == data;
    }

    public synchronized ModuleData lookupData(String name) {
        return mDatas.get(name);
    }

    /**
     * Calls every handler of the event now, on this thread.
     */
    public void sendEvent(E_Event_I e, Object... args) {
        ModuleCenter.fire(e, args);
    }

    /**
     * Calls the handlers on the main thread: now when called there, else posted to it.
     */
    public void sendEventMain(final E_Event_I e, final Object... args) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ModuleCenter.fire(e, args);
        } else {
            gMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ModuleCenter.fire(e, args);
                }
            });
        }
    }
}
