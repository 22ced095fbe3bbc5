/*
 * Base activity that wires annotated members by reflection. onCreate sets the layout named by
 * IAActivity, then through ModuleCenter.runAsync scans each class from the runtime class up to,
 * but not including, YActivity. It injects Fragment and YView fields and registers annotated
 * methods as event handlers, bindings, YData or YSignal listeners, then calls onInit. onDestroy
 * runs destructor, which walks the same chain to remove event registrations and then removes the
 * stored bindings. Lifecycle callbacks log through log, and mIsActive follows resume and pause.
 */
package com.duowan.pad.ui;

import android.app.Fragment;
import android.os.Bundle;

import com.duowan.ark.app.Constant;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.L;
import com.duowan.biz.ui.BizActivity;
import com.duowan.pad.base.communication.YDataManager;
import com.duowan.pad.base.communication.YSignalManager;
import com.duowan.pad.ui.annotation.IAActivity;
import com.duowan.pad.ui.annotation.IABinding;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAYData;
import com.duowan.pad.ui.annotation.IAYSignal;
import com.duowan.pad.ui.helpers.Helper;
import com.duowan.pad.ui.helpers.YActivityBinding;
import com.duowan.pad.ui.helpers.YActivityEventDelegate;
import com.duowan.pad.ui.view.YView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class YActivity extends BizActivity {
    
    /**
     * Compared by name to stop the superclass walk, so YActivity's own fields and methods are
     * never scanned.
     */
    private final static String BASE_CLASS_NAME = YActivity.class.getName();

    private boolean mIsActive;
    /**
     * Static, so it is shared by every instance; when true, log writes the long format with
     * activity state.
     */
    private static boolean mNeedDetail = false;
    /**
     * Bindings returned by register, kept so destructor can remove them; removeBinding sets this
     * to null.
     */
    private List<YActivityBinding> yActivityBindingList = new ArrayList<YActivityBinding>();
    
    public boolean isActive() {
        return mIsActive;
    }

    /**
     * Subclass hook, called after annotation setup in the async step, so injected fields and
     * registrations already exist when it runs.
     */
    protected void onInit(Bundle savedInstanceState) {
        log("onInit", this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate", this);
        
        IAActivity iaa = this.getClass().getAnnotation(IAActivity.class);
        if (iaa != null) {
            try {
                // Any exception while setting the layout is logged after a gc request, and the
                // activity carries on without that layout.
                this.setContentView(iaa.value());
            } catch (Exception ex) {
                System.gc();
                L.error(this, ex);
            }
        }

        // Queued after the layout is set, so field injection and onInit run with the content view
        // in place.
        ModuleCenter.runAsync(new Runnable() {
            public void run() {
                log("runAsyncInit", YActivity.this);
                initAnnotation();
                onInit(savedInstanceState);
            }
        });
    }

    private void initAnnotation() {
        Class<?> currentClazz = this.getClass();

        // For a plain YActivity instance the loop ends at once and nothing is scanned.
        while (!currentClazz.getName().equals(BASE_CLASS_NAME)) {
            initFields(currentClazz);
            initMethods(currentClazz);
            currentClazz = currentClazz.getSuperclass();
        }
    }

    private void initFields(Class<?> currentClazz) {
        Field[] fields = currentClazz.getDeclaredFields();

        if (fields != null) {
            Class<Fragment> fragmentClass = Fragment.class;
            for (Field f : fields) {
                Class<?> fieldClazz = f.getType();
                // Fragment-typed fields are filled through this activity's FragmentManager.
                if (fragmentClass.isAssignableFrom(fieldClazz)) {
                    Helper.initFragment(this, getFragmentManager(), f);
                }

                if (YView.class.isAssignableFrom(fieldClazz)) {
                    Helper.initYView(this, this, f);
                }
            }
        }
    }

    private void initMethods(Class<?> currentClazz) {
        Method[] methods = currentClazz.getDeclaredMethods();
        if (methods != null) {
            for (Method m : methods) {
                // The first matching annotation wins, in the order event, binding, YData, YSignal;
                // a method carrying several is registered only for the first.
                if (addEvent(m)) {
                    continue;
                }

                if (binding(m)) {
                    continue;
                }
                
                if (listenYData(m)) {
                    continue;
                }
                
                if (listenYSignal(m)) {
                    continue;
                }
            }
        }
    }

    private boolean addEvent(Method m) {
        boolean isEvent = false;
        IAEvent iae = m.getAnnotation(IAEvent.class);
        if (iae != null) {
            isEvent = true;
            // Made accessible so private annotated methods can be called later.
            m.setAccessible(true);
            ModuleCenter.addEventTo(iae.value(), new YActivityEventDelegate(this, m));
        }

        return isEvent;
    }

    private boolean binding(Method m) {
        boolean isBinding = false;
        IABinding iab = m.getAnnotation(IABinding.class);
        if (iab != null) {
            isBinding = true;
            m.setAccessible(true);
            YActivityBinding binding = YActivityBinding.register(this, m, iab.value(), null);
            // A null result from register is not kept, so removeBinding never sees it.
            if (binding != null) {
                yActivityBindingList.add(binding);
            }
        }

        return isBinding;
    }
    
    private boolean listenYData(Method m) {
        boolean isBinding = false;
        IAYData iayd = m.getAnnotation(IAYData.class);
        if (iayd != null) {
            isBinding = true;
            m.setAccessible(true);
            YDataManager.addListener(iayd.value(), this, m);
        }

        return isBinding;
    }
    
    private boolean listenYSignal(Method m) {
        boolean isBinding = false;
        IAYSignal iays = m.getAnnotation(IAYSignal.class);
        if (iays != null) {
            isBinding = true;
            m.setAccessible(true);
            YSignalManager.addListener(iays.value(), this, m);
        }

        return isBinding;
    }

    private void destructorMethods(Class<?> currentClazz) {
        Method[] methods = currentClazz.getDeclaredMethods();
        if (methods != null) {
            for (Method m : methods) {
                // Only IAEvent methods are undone per class; bindings are removed afterwards in
                // one step.
                if (removeEvent(m)) {
                    continue;
                }
            }
        }
    }

    private boolean removeEvent(Method m) {
        boolean isEvent = false;
        IAEvent iae = m.getAnnotation(IAEvent.class);
        if (iae != null) {
            isEvent = true;
            m.setAccessible(true);
            ModuleCenter.removeEventFrom(iae.value(), this, m.getName());
        }

        return isEvent;
    }

    private void removeBinding() {
        if (yActivityBindingList != null && yActivityBindingList.size() > 0) {
            for (YActivityBinding binding : yActivityBindingList) {
                YActivityBinding.removeBinding(binding);
            }
            // Setting the list to null makes a second call do nothing.
            yActivityBindingList = null;
        }
    }

    public void destructor() {
        Class<?> currentClazz = this.getClass();
        if (currentClazz != null) {
            while (!currentClazz.getName().equals(BASE_CLASS_NAME)) {
                destructorMethods(currentClazz);
                currentClazz = currentClazz.getSuperclass();
            }
        }
        removeBinding();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        log("onRestart", this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        log("onStart", this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mIsActive is true only between onResume and onPause.
        mIsActive = true;
        log("onResume", this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActive = false;
        log("onPause", this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        log("onStop", this);
    }

    @Override
    protected void onDestroy() {
        // 取消注解方法注册的事件订阅与绑定，请谨慎处理。
        this.destructor();
        super.onDestroy();
        log("onDestroy", this);
    }

    private void log(String key, YActivity ya) {
        // Logs only when Constant.debuggable is set; otherwise every lifecycle call is silent.
        if (Constant.debuggable) {
            if (!mNeedDetail) {
                L.info(ya, "lifecycle | YActivity %s", key);
            } else {
                L.info(ya, "lifecycle | YActivity %s | active : %s | finishing : %s | restricted : %s | changingConfigurations : %s | child : %s | taskRoot : %s", key, ya.isActive(), ya.isFinishing(), ya.isRestricted(), ya.isChangingConfigurations(), ya.isChild(), ya.isTaskRoot());
            }
        }
    }

}
