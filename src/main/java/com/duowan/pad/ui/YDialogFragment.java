/*
 * Base dialog fragment that inflates the layout named by IAFragment. Through ModuleCenter.runAsync
 * it hands annotation setup and registration to the YFragment helpers, then calls onInit with a
 * first-time flag. show adds the fragment once and then shows it, with isAdd tracking the add
 * until dismissal. onDestroy unregisters from SS and YFragment and sets the first-time flag again.
 * Every lifecycle callback logs through YFragment.log, and the first resume of any instance
 * records a screen height shared by all of them.
 */
package com.duowan.pad.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.duowan.ark.module.ModuleCenter;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.sdk.annotation.SS;

/**
 * 所有对话窗口的基类
 */
public class YDialogFragment extends DialogFragment {

    /**
     * mIsFirst stays true until the first async init after the instance is created or destroyed,
     * and is passed to the YFragment helpers. isAdd records whether show() has already added the
     * fragment, and onDismiss resets it.
     */
    private boolean mIsFirst = true;
    private boolean isAdd = false;
    private final static String BASE_CLASS_NAME = YDialogFragment.class.getName();
    /**
     * Static, so it is shared across all instances and measured once by the first onResume; 0
     * means not yet measured.
     */
    protected static int screenHeight = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        YFragment.log("onCreateView", this);
        
        final View view;
        IAFragment iaf = this.getClass().getAnnotation(IAFragment.class);
        if (iaf != null) {
            // Without IAFragment no view is inflated and onCreateView returns null.
            view = inflater.inflate(iaf.value(), container, false);
        } else {
            view = null;
        }
        
        ModuleCenter.runAsync(new Runnable() {
            public void run() {
                YFragment.log("runAsyncInit", YDialogFragment.this);
                // Skipped when the fragment was removed before the task ran, so helpers never
                // touch a detached fragment.
                if (YDialogFragment.this.isAdded()) {
                    boolean isFirst = mIsFirst;
                    
                    // Cleared before the helpers run, so any later init of this instance passes
                    // false until onDestroy.
                    mIsFirst = false;                    
                    YFragment.initAnnotation(YDialogFragment.this, BASE_CLASS_NAME, isFirst);
                    YFragment.register(YDialogFragment.this, BASE_CLASS_NAME, isFirst);
                    YDialogFragment.this.onInit(savedInstanceState, isFirst);
                }
            }
        });
        
        return view;
    }
    
    protected void onInit(Bundle savedInstanceState, boolean isFirst) {
        YFragment.log("onInit", this); 
    }
    
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft;
        if (!isAdd) {
            ft = manager.beginTransaction();
            // The tag argument is not used; the simple class name is the tag, and isAdd keeps a
            // second show before dismissal from adding it twice.
            ft.add(this, getClass().getSimpleName());
            // commitAllowingStateLoss lets show run after the activity has saved its state, though
            // this transaction is then lost if that state is restored.
            ft.commitAllowingStateLoss();
            isAdd = !isAdd;
        }
        // A show transaction runs on every call, so an already added, hidden dialog appears again.
        ft = manager.beginTransaction();
        ft.show(this);
        ft.commitAllowingStateLoss();
    }
    
    public void onDismiss(DialogInterface dialog) {
        // Cleared so the next show adds the fragment again.
        isAdd = false;
        super.onDismiss(dialog);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        YFragment.log("onAttach", this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YFragment.log("onCreate", this);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        YFragment.log("onActivityCreated", this);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        YFragment.log("onStart", this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (screenHeight == 0) {
           getScreenHeight();
        }
        YFragment.log("onResume", this);
    }
    
    private void getScreenHeight() {
        Rect rectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        DisplayMetrics dm= new DisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // With a display height of 1600 px and a visible frame top of 48, screenHeight becomes
        // 1552, the height below the top of the visible frame.
        screenHeight = dm.heightPixels - rectangle.top;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        YFragment.log("onPause", this);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();        
        YFragment.log("onDestroyView", this);
    }
    
    @Override
    public void onDestroy() {
        // Unregistration runs before super.onDestroy, while the fragment is still fully set up.
        SS.unregister(this, BASE_CLASS_NAME);
        YFragment.destructor(this, BASE_CLASS_NAME);
        // A shared dialog shown again after this registers its annotated methods anew.
        mIsFirst = true;
        super.onDestroy();
        YFragment.log("onDestroy", this);
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        YFragment.log("onDetach", this);
    }
    
}
