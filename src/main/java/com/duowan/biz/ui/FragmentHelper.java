/*
 * Fragment counterpart of ActivityHelper: it inflates the layout named by IAFragment, keeps it as
 * the root for ArkView fields, and binds fields up to Fragment.
 */
package com.duowan.biz.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.ark.ui.annotation.IAFragment;

public class FragmentHelper extends UiHelper<Fragment> {

    private View mRootView;

    public FragmentHelper(Fragment accept) {
        super(accept);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IAFragment iaf = mAccept.getClass().getAnnotation(IAFragment.class);
        // Without the annotation, the fragment gets a null view and fields bind against a null
        // root.
        View view = null;
        if (iaf != null) {
            // attachToRoot is false because the framework adds the returned view to the container
            // itself.
            view = inflater.inflate(iaf.value(), container, false);
            mRootView = view;
        }
        initFields(Fragment.class);
        return view;
    }

    public void onDestroyView() {
        // Released so the helper does not keep the destroyed view.
        mRootView = null;
    }

    @Override
    protected Object getViewRoot() {
        return mRootView;
    }

    @Override
    protected FragmentManager getFragmentManager() {
        return mAccept.getFragmentManager();
    }
}
