/*
 * Adapts a module event key to the Signal interface, so SS can connect annotated methods through
 * ModuleCenter by target and method name.
 */
package com.duowan.sdk.annotation;

import com.duowan.ark.app.E_Const;
import com.duowan.ark.event.Signal;
import com.duowan.ark.event.Slot;
import com.duowan.ark.module.E_Event_I;
import com.duowan.ark.module.ModuleCenter;

import java.util.HashMap;

public class ModuleEvent implements Signal {

    /**
     * Holds one instance per key, so every class scanned by SS gets the same Signal object for a
     * given event.
     */
    private static HashMap<E_Event_I, ModuleEvent> msEventMap = new HashMap<E_Event_I, ModuleEvent>();

    private E_Event_I mEvent;

    /**
     * Synchronised on the map so concurrent callers cannot create two instances for one key.
     */
    public static ModuleEvent get(E_Event_I e) {
        synchronized (msEventMap) {
            ModuleEvent pe = msEventMap.get(e);
            if (pe == null) {
                pe = new ModuleEvent(e);
                msEventMap.put(e, pe);
            }
            return pe;
        }
    }

    public static void connent(E_Event_I e, Object target, String method) {
        ModuleCenter.addEventTo(e, target, method);
    }


    @Override
    public Class<?>[] getParameterTypes() {
        return E_Const.EventArgs;
    }

    @Override
    public void connect(Slot slot) {
        ModuleCenter.addEventTo(mEvent, slot.getTarget(), slot.getMethodName());
    }

    @Override
    public void disconnect(Slot slot) {
        ModuleCenter.removeEventFrom(mEvent, slot.getTarget(), slot.getMethodName());
    }

    private ModuleEvent(E_Event_I e) {
        mEvent = e;
    }
}
