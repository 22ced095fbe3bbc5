package com.duowan.ark.module;

import com.duowan.ark.app.E_Const;
import com.duowan.ark.def.E_Event;
import com.duowan.ark.def.Event;
import com.duowan.ark.util.L;
import com.duowan.ark.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The root module ("yy") and the registry of all modules by dotted path. Interfaces
 * (E_Interface_I) are called on the module at their path; events (E_Event_I) go to every handler
 * connected to them, with the event's ordinal and the arguments. Once started, the root sends
 * E_ModuleStart and then E_ModuleUpdate every UPDATE_PERIOD ms on the main thread, until the app
 * terminates (E_ModuleStop).
 */
public class ModuleCenter extends Module {
    public static final String ROOT = "yy";
    public static final long UPDATE_PERIOD = 1000;

    private static final Map<String, Module> sModules = new HashMap<String, Module>();
    private static final Map<E_Event_I, List<EventDelegate>> sEvents = new HashMap<E_Event_I, List<EventDelegate>>();
    private static final ModuleCenter sRoot = new ModuleCenter();

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            fire(E_Event.E_ModuleUpdate);
            gMainHandler.postDelayed(this, UPDATE_PERIOD);
        }
    };

    private ModuleCenter() {
        mName = ROOT;
        synchronized (sModules) {
            sModules.put(ROOT, this);
        }
        Event.AppTerminate.connect(this, "stop");
    }

    public void start() {
        fire(E_Event.E_ModuleStart);
        gMainHandler.removeCallbacks(mUpdate);
        gMainHandler.postDelayed(mUpdate, UPDATE_PERIOD);
    }

    public void stop() {
        gMainHandler.removeCallbacks(mUpdate);
        fire(E_Event.E_ModuleStop);
    }

    /**
     * Registers the module at parentPath + "." + its name; a module already there is replaced.
     */
    public static void register(Module module, String parentPath) {
        String path = parentPath + "." + module.name();
        synchronized (sModules) {
            if (sModules.put(path, module) != null) {
                L.warn("ModuleCenter", "module %s replaced", path);
            }
        }
    }

    /**
     * The module at the path; an empty path names the root.
     */
    public static Module findByPath(String path) {
        synchronized (sModules) {
            return sModules.get(path == null || path.length() == 0 ? ROOT : path);
        }
    }

    /**
     * Calls the interface's method on its module with the arguments (the interface's preset ones
     * when none are given) and returns its result; null when the module or method is missing.
     */
    public static Object callInterface(E_Interface_I e, Object... args) {
        Module module = findByPath(e.ipath());
        if (module == null) {
            L.error("ModuleCenter", "no module at %s for %s", e.ipath(), e.iname());
            return null;
        }
        Method m = Utils.getMethod(module, e.iname(), e.iparamTypes());
        if (m == null) {
            return null;
        }
        if ((args == null || args.length == 0) && e.iArgs() != null) {
            args = e.iArgs();
        }
        try {
            return m.invoke(module, args);
        } catch (InvocationTargetException ex) {
            L.error(module, ex.getCause());
        } catch (Exception ex) {
            L.error(module, "call %s failed: %s", e.iname(), ex);
        }
        return null;
    }

    /**
     * Connects target.method(Integer, Object[]) to the event; a second connect of the same pair
     * is ignored.
     */
    public static void addEventTo(E_Event_I e, Object target, String method) {
        Method m = Utils.getMethod(target, method, E_Const.EventArgs);
        if (m != null) {
            addEventTo(e, new EventDelegate(target, m));
        }
    }

    public static void addEventTo(E_Event_I e, EventDelegate delegate) {
        if (delegate.entry() == null) {
            L.error("ModuleCenter", "no handler for %s", e);
            return;
        }
        synchronized (sEvents) {
            List<EventDelegate> list = sEvents.get(e);
            if (list == null) {
                list = new ArrayList<EventDelegate>();
                sEvents.put(e, list);
            }
            for (EventDelegate d : list) {
                if (d.target() == delegate.target() && d.entry().getName().equals(delegate.entry().getName())) {
                    return;
                }
            }
            list.add(delegate);
        }
    }

    public static void removeEventFrom(E_Event_I e, Object target, String method) {
        synchronized (sEvents) {
            List<EventDelegate> list = sEvents.get(e);
            if (list == null) {
                return;
            }
            for (int i = list.size() - 1; i >= 0; i--) {
                EventDelegate d = list.get(i);
                Object t = d.target();
                if (t == null || (t == target && d.entry().getName().equals(method))) {
                    list.remove(i);
                }
            }
        }
    }

    /**
     * Calls the event's handlers on this thread, dropping those whose target is gone. Handlers of
     * an event sent without arguments get null.
     */
    static void fire(E_Event_I e, Object... args) {
        List<EventDelegate> copy;
        synchronized (sEvents) {
            List<EventDelegate> list = sEvents.get(e);
            if (list == null) {
                return;
            }
            copy = new ArrayList<EventDelegate>(list);
        }
        Integer evt = e.ordinal();
        Object[] given = args != null && args.length == 0 ? null : args;
        for (EventDelegate d : copy) {
            if (!d.invoke(evt, given)) {
                synchronized (sEvents) {
                    sEvents.get(e).remove(d);
                }
            }
        }
    }

    public static void runAsync(Runnable r) {
        gMainHandler.post(r);
    }

    public static void runAsyncDelayed(Runnable r, long delayMillis) {
        gMainHandler.postDelayed(r, delayMillis);
    }

    public static void removeRunnable(Runnable r) {
        gMainHandler.removeCallbacks(r);
    }
}
