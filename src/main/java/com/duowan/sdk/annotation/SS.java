/*
 * Connects and disconnects an object's annotated methods to Signal objects. findSSMap scans one
 * class's declared methods, turning each recognised annotation into a Signal paired with the
 * method and its invokeInMain flag, and getSSMap caches that map per class under msLock. register
 * builds a Slot per entry and calls connect; unregister reads only the cache and calls disconnect.
 * The String overloads walk from the runtime class up through its superclasses to the named one,
 * since each scan sees only that class's own methods.
 */
package com.duowan.sdk.annotation;

import com.duowan.Ln;
import com.duowan.ark.event.IAEvent;
import com.duowan.ark.event.Signal;
import com.duowan.ark.event.Slot;
import com.duowan.ark.util.L;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SS {
    private static HashMap<Class<?>, HashMap<Signal, SlotHolders>> msAllSS = new HashMap<Class<?>, HashMap<Signal, SlotHolders>>();

    /**
     * Checked in order for annotations that none of the built-in checks match, and the first match
     * wins. Because scans are cached per class, extra handlers must be registered before any class
     * using them is first registered.
     */
    public static List<ThirdPathAnnotation> mThirdPathAnnotation = new ArrayList<ThirdPathAnnotation>(16);

    public interface ThirdPathAnnotation {
        boolean isThirdPathAnnotation(Annotation annotation);
        boolean invokeInMain(Annotation annotation);
        Signal getSignal(Annotation annotation);
    }

    /**
     * Runs the String overload of register later, inside a Runnable handed to Ln.post, with the
     * target and name captured as finals.
     */
    public static void asynRegister(final Object target, final String baseClassName) {
        Ln.post(new Runnable() {

            @Override
            public void run() {
                register(target, baseClassName);
            }
        });
    }

    public static void register(Object target) {
        register(target, target.getClass());
    }

    /**
     * Includes the class named baseClassName; e.g. for C extends B extends A with "A", the methods
     * of C, B and A are all connected.
     */
    public static void register(Object target, String baseClassName) {
        Class<?> currentClazz = target.getClass();
        while (!currentClazz.getName().equals(baseClassName)) {
            register(target, currentClazz);
            currentClazz = currentClazz.getSuperclass();
        }
        register(target, currentClazz);
    }

    /**
     * Connects only currentClazz's own declared methods; the first call for a class scans it, and
     * later calls reuse the cached map.
     */
    public static void register(Object target, Class<?> currentClazz) {
        HashMap<Signal, SlotHolders> ssMap = getSSMap(currentClazz);
        for (Map.Entry<Signal, SlotHolders> entry : ssMap.entrySet()) {

            SlotHolders sh = entry.getValue();
            Signal sig = entry.getKey();

            Slot slot = new Slot(target, sh.method, sh.invokeInMain );
            sig.connect(slot);
        }
    }

    public static void asynUnregister(final Object target, final String baseClassName) {
        Ln.post(new Runnable() {

            @Override
            public void run() {
                unregister(target, baseClassName);
            }
        });
    }

    public static void unregister(Object target) {
        unregister(target, target.getClass());
    }

    public static void unregister(Object target, String baseClassName) {
        Class<?> currentClazz = target.getClass();
        while (!currentClazz.getName().equals(baseClassName)) {
            unregister(target, currentClazz);
            currentClazz = currentClazz.getSuperclass();
        }
        unregister(target, currentClazz);
    }

    public static void unregister(Object target, Class<?> currentClazz) {
        HashMap<Signal, SlotHolders> ssMap;

        // Unlike register, this only reads the cache, so a class that was never registered has no
        // map and ends in the L.error call.
        synchronized (msLock) {
            ssMap = msAllSS.get(currentClazz);
        }
        if (ssMap == null) {
            L.error(target, "unregister ss fail. Maybe it did not register.");
        } else {
            for (Map.Entry<Signal, SlotHolders> entry : ssMap.entrySet()) {

                Signal sig = entry.getKey();
                SlotHolders sh = entry.getValue();
                Slot slot = new Slot(target, sh.method);

                sig.disconnect(slot);
            }
        }
    }

    private static HashMap<Signal, SlotHolders> getSSMap(Class<?> clazz) {
        synchronized (msLock) {
            HashMap<Signal, SlotHolders> smMap = msAllSS.get(clazz);
            if (smMap == null) {
                smMap = findSSMap(clazz);
                msAllSS.put(clazz, smMap);
            }
            return smMap;
        }
    }

    /**
     * Keyed by Signal, so if two methods of one class carry the same signal, only the one seen
     * last is kept; a method with several recognised annotations gets an entry for each signal.
     */
    private static HashMap<Signal, SlotHolders> findSSMap(Class<?> clazz) {
        HashMap<Signal, SlotHolders> ssMap = new HashMap<Signal, SlotHolders>();
        for (Method method : clazz.getDeclaredMethods()) {
            for (Annotation annotation : method.getAnnotations()) {
                Signal signal = null;
                boolean invokeInMain = false;
                if (annotation instanceof IAModuleEvent) {
                    signal = ModuleEvent.get((((IAModuleEvent) annotation).value()));
                } else if (annotation instanceof IAProperty) {
                    signal = ((IAProperty) annotation).value();
                } else if(annotation instanceof IAEvent){
                    IAEvent biz = (IAEvent)annotation;
                    signal = biz.value();
                    invokeInMain = biz.invokeInMain();
                }else if (annotation instanceof IAEvent_Biz) {
                    IAEvent_Biz biz = (IAEvent_Biz)annotation;
                    signal = biz.value();
                    invokeInMain = biz.invokeInMain();
                } else {
                    for (ThirdPathAnnotation ta : mThirdPathAnnotation) {
                        if (ta.isThirdPathAnnotation(annotation)) {
                            signal = ta.getSignal(annotation);
                            invokeInMain = ta.invokeInMain(annotation);
                            break;
                        }
                    }
                }

                // Annotations that yield no signal, such as unrelated ones, are ignored.
                if (signal != null) {
                    ssMap.put(signal, new SlotHolders(method, invokeInMain));
                }
            }
        }
        return ssMap;
    }

    private static Object msLock = new Object();

    /**
     * Stores the method to call and the invokeInMain flag that register passes to each new Slot.
     */
    private static class SlotHolders {
        public SlotHolders(Method m, boolean invoke) {
            method = m;
            invokeInMain = invoke;
        }
        public Method method;
        public boolean invokeInMain;
    }

    public static void registerThirdPathAnnotation(ThirdPathAnnotation ta){
        mThirdPathAnnotation.add(ta);
    }
}
