/*
 * Base Fragment that wires up its subclasses by reflection. onCreateView inflates the layout named
 * by the class's IAFragment annotation, then queues a task through ModuleCenter.runAsync; if the
 * fragment is still added to an activity, that task scans each class between the runtime class and
 * YFragment for view fields, child-fragment fields and annotated methods. Annotated methods are
 * hooked to ModuleCenter events, FragmentBinding bindings, YDataManager data and YSignalManager
 * signals, and the fragment is registered with SS, but only on the first init of each instance.
 * onDestroy undoes the SS registration, the events and the bindings; the bindings are tracked in a
 * static map keyed by fragment. Each lifecycle callback shown logs through log.
 */
package com.duowan.pad.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.ark.app.Constant;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.L;
import com.duowan.pad.base.communication.YDataManager;
import com.duowan.pad.base.communication.YSignalManager;
import com.duowan.pad.ui.annotation.IABinding;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.annotation.IAYData;
import com.duowan.pad.ui.annotation.IAYSignal;
import com.duowan.pad.ui.helpers.FragmentBinding;
import com.duowan.pad.ui.helpers.FragmentEventDelegate;
import com.duowan.pad.ui.helpers.Helper;
import com.duowan.pad.ui.view.YView;
import com.duowan.sdk.annotation.SS;
import com.yy.androidlib.util.logging.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应该直接继承自该类，而不是fragment
 *
 */
public class YFragment extends Fragment {

    /**
     * Name of this class; the hierarchy walks stop when they reach it, so fields and methods
     * declared here or in Fragment are never scanned.
     */
    private static final String BASE_CLASS_NAME = YFragment.class.getName();
    
    /**
     * Static switch for log: false gives the short lifecycle line, true adds the fragment's state
     * flags. Nothing in this class assigns it.
     */
    private static boolean mNeedDetail = false;

    /**
     * True until the first async init runs for this instance. A later onCreateView, when the view
     * is recreated, passes false, so fields are re-bound to the new view but methods and SS are
     * not registered twice.
     */
    private boolean mIsFirst = true;
    
    /**
     * Bindings created for each fragment instance, shared by all YFragments. binding fills it, and
     * removeBinding, called from onDestroy, clears one fragment's entry.
     */
    private static Map<Object, List<FragmentBinding>> yFragmentBindingMap = new HashMap<Object, List<FragmentBinding>>();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        log("onCreateView", this);
        View view = null;
        // getAnnotation honours @Inherited, so a subclass without its own IAFragment uses its
        // parent's layout; with none at all the view stays null.
        IAFragment iaf = getClass().getAnnotation(IAFragment.class);
        if (iaf != null) {
            view = inflater.inflate(iaf.value(), container, false);
        }
        // Init is deferred to a Runnable that may run after this method returns, by which time the
        // fragment may have been removed, hence the isAdded and getActivity check.
        ModuleCenter.runAsync(new Runnable() {
            public void run() {
                log("runAsyncInit", YFragment.this);
                if (YFragment.this.isAdded() && YFragment.this.getActivity() != null) {
                    // The flag is read and cleared before init, so any later run of this Runnable
                    // passes false.
                    boolean isFirst = mIsFirst;
                    mIsFirst = false;
                    initAnnotation(YFragment.this, BASE_CLASS_NAME, isFirst);
                    register(YFragment.this, BASE_CLASS_NAME, isFirst);
                    onInit(savedInstanceState, isFirst);
                }
            }
        });
        return view;
    }

    protected void onInit(Bundle savedInstanceState, boolean isFirst) {
        log("onInit", this);
    }

    /**
     * Registers with SS only on first init; the SS.unregister call in onDestroy is the matching
     * call.
     */
    static void register(Fragment frag, String baseClassName, boolean isFirst) {
        if (isFirst) {
            SS.register(frag, baseClassName);
        }
    }

    /**
     * Walks from the runtime class up through its superclasses until it reaches the class named
     * baseClassName, so frag's class must descend from it. Example: for MyFrag extends BaseFrag
     * extends YFragment, it scans MyFrag and then BaseFrag. Fields are handled on every run,
     * methods only when isFirst; a NoClassDefFoundError while handling one class's methods is
     * logged and the walk goes on with the superclass.
     */
    static void initAnnotation(Fragment frag, String baseClassName, boolean isFirst) {
        Class<?> currentClazz = frag.getClass();
        while (!currentClazz.getName().equals(baseClassName)) {
            initFields(frag, currentClazz);
            if (isFirst) {
                try {
                    initMethods(frag, currentClazz);
                } catch (NoClassDefFoundError e) {
                    L.error(frag, e);
                }
            }
            currentClazz = currentClazz.getSuperclass();
        };
    }

    /**
     * Only this class's declared fields are seen. Helper fills YView-typed fields from frag's view
     * and Fragment-typed fields through the fragment manager; other fields are skipped.
     */
    private static void initFields(Fragment frag, Class<?> currentClazz) {
        Field[] fields = currentClazz.getDeclaredFields();
        if (fields != null) {
            for (Field field : fields) {
                if (YView.class.isAssignableFrom(field.getType())) {
                    Helper.initYView(frag.getView(), frag, field);
                } else if (Fragment.class.isAssignableFrom(field.getType())) {
                    Helper.initFragment(frag, frag.getFragmentManager(), field);
                }
            }
        }
    }

    /**
     * Each method is tried against IAEvent, IABinding, IAYData and IAYSignal in that order, and
     * the first matching annotation wins; a method carrying both IAEvent and IAYData is only added
     * as an event.
     */
    private static void initMethods(Fragment frag, Class<?> currentClazz) {
        Method[] methods = currentClazz.getDeclaredMethods();
        if (methods != null) {
            for (Method m : methods) {
                if (addEvent(frag, m)) {
                    continue;
                }  else if (binding(frag, m)) {
                    continue;
                } else if (listenYData(frag, m)) {
                    continue;
                } else if (listenSignal(frag, m)) {
                    continue;
                }
            }
        }
    }


    /**
     * Returns true when the method has IAEvent, so initMethods stops looking. The method is made
     * accessible so that a private handler can still be invoked through FragmentEventDelegate.
     */
    private static boolean addEvent(Fragment frag, Method m) {
        IAEvent iae = m.getAnnotation(IAEvent.class);
        if (iae == null) {
            return false;
        } else {
            m.setAccessible(true);
            ModuleCenter.addEventTo(iae.value(), new FragmentEventDelegate(frag, m));
            return true;
        }
    }

    /**
     * Returns true whenever IABinding is present, even if FragmentBinding.register gives null, in
     * which case nothing is recorded. A successful binding goes into the static map so
     * removeBinding can undo it.
     */
    private static boolean binding(Fragment frag, Method m) {
        IABinding iab = m.getAnnotation(IABinding.class);
        if (iab == null) {
            return false;
        } else {
            m.setAccessible(true);
            FragmentBinding binding = FragmentBinding.register(frag, m, iab.value(), null);
            if (binding != null) {
                List<FragmentBinding> yFragmentBindingList = getFragmentBindingList(frag, yFragmentBindingMap);
                yFragmentBindingList.add(binding);
                // Needed because getFragmentBindingList returns a fresh list that is not yet in
                // the map the first time a fragment binds.
                yFragmentBindingMap.put(frag, yFragmentBindingList);
            }
            return true;
        }
    }

    /**
     * Returns true when IAYData is present, after registering frag and the method with
     * YDataManager under the annotated YData key.
     */
    private static boolean listenYData(Fragment frag, Method m) {
        IAYData iayd = m.getAnnotation(IAYData.class);
        if (iayd == null) {
            return false;
        } else {
            m.setAccessible(true);
            YDataManager.addListener(iayd.value(), frag, m);
            return true;
        }
    }

    /**
     * Returns true when IAYSignal is present, after registering frag and the method with
     * YSignalManager under the annotated YSignal key.
     */
    private static boolean listenSignal(Fragment frag, Method m) {
        IAYSignal iays = m.getAnnotation(IAYSignal.class);
        if (iays == null) {
            return false;
        } else {
            m.setAccessible(true);
            YSignalManager.addListener(iays.value(), frag, m);
            return true;
        }
    }

    /**
     * Returns the stored list, or a new empty one that is not put into the map; a caller that adds
     * to it must store it itself.
     */
    private static List<FragmentBinding> getFragmentBindingList(
                                        Fragment frag,
                                        Map<Object, List<FragmentBinding>> yFragmentBindingMap) {
        List<FragmentBinding> list = yFragmentBindingMap.get(frag);
        if (null==list) {
            list = new ArrayList<FragmentBinding>();
        }
        
        return list;
    }

    /**
     * Mirrors the walk in initAnnotation but only removes IAEvent handlers, then drops the
     * fragment's bindings. Returns early if the class or its name is null.
     */
    public static void destructor(Fragment frag, String baseClassName) {
        Class<?> currentClazz = frag.getClass();
        if ((currentClazz == null) || (currentClazz.getName() == null)) {
            return;
        }
        while (!currentClazz.getName().equals(baseClassName)) {
            try {
                destructorMethods(frag, currentClazz);
            } catch (NoClassDefFoundError e) {
                L.error(frag, e);
            }
            currentClazz = currentClazz.getSuperclass();
        };
        removeBinding(frag);
    }

    private static void destructorMethods(Fragment frag, Class<?> currentClazz) {
        Method[] methods = currentClazz.getDeclaredMethods();
        if (methods != null) {
            for (Method m : methods) {
                if (removeEvent(frag, m)) {
                    continue;
                }
            }
        }
    }

    /**
     * Returns true when the method has IAEvent, after removing it from that event by frag and
     * method name.
     */
    private static boolean removeEvent(Fragment frag, Method m) {
        IAEvent iae = m.getAnnotation(IAEvent.class);
        if (iae == null) {
            return false;
        } else {
            m.setAccessible(true);
            ModuleCenter.removeEventFrom(iae.value(), frag, m.getName());
            return true;
        }
    }
    
    /**
     * Does nothing when no fragment has bindings. Otherwise it calls FragmentBinding.removeBinding
     * on each of frag's bindings and removes frag's entry, so the static map stops holding the
     * destroyed fragment.
     */
    private static void removeBinding(Fragment frag) {
        if ( (yFragmentBindingMap == null) || (yFragmentBindingMap.size() <= 0) ) {
            return;
        }

        List<FragmentBinding> yFragmentBindingList = getFragmentBindingList(frag, yFragmentBindingMap);

        if ( (yFragmentBindingList == null) && (yFragmentBindingList.size() <= 0) ) {
            return;
        }
        
        for ( FragmentBinding binding : yFragmentBindingList ) {
            FragmentBinding.removeBinding(binding);
        }
        
        yFragmentBindingMap.remove(frag);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        log("onAttach", this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate", this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log("onActivityCreated", this);
    }

    @Override
    public void onStart() {
        super.onStart();
        log("onStart", this);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume", this);
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause", this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        log("onDestroyView", this);
    }

    @Override
    public void onDestroy() {
        // Teardown runs before super.onDestroy and pairs with the register and initAnnotation
        // calls made during the async init.
        SS.unregister(this, BASE_CLASS_NAME);
        destructor(this, BASE_CLASS_NAME);
        super.onDestroy();
        log("onDestroy", this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        log("onDetach", this);
    }

    /**
     * Logs only when Constant.debuggable is set; key names the lifecycle step being logged.
     */
    static void log(String key, Fragment f) {
        if (Constant.debuggable) {
            if (!mNeedDetail) {
                Logger.info(f, "lifecycle | YFragment %s", key);
            } else {
                Logger.info(f, "lifecycle | YFragment %s | removing : %s | resumed : %s | added : %s | visible : %s | hidden : %s | detached : %s | inLayout : %s", 
                                              key, f.isRemoving(), f.isResumed(),
                                              f.isAdded(), f.isVisible(), f.isHidden(),
                                              f.isDetached(), f.isInLayout());
            }
        }
    }
}
