/*
 * get looks the view up once and keeps it; the id comes from the number given or, lazily, from
 * mIdName through getIdentifier in the owner's package. The type of the owner decides both where
 * find looks and where the Context for the name comes from. The setters and getters call straight
 * on get(), so the view must be found first; exist() is the check.
 */
package com.duowan.pad.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

/**
 * Holds a view of an owner (an Activity, a View, a Dialog or a Fragment) by its id, or by its id
 * name as Helper derives it from a field name, and finds it on first use.
 */
public class YView<T extends View> {

    private final Object mRoot;
    /**
     * 0 means not known yet; getIdentifier gives 0 for an unknown name, so the lookup repeats on
     * each call.
     */
    private int mId;
    private final String mIdName;
    private T mView;

    public YView(Object root, int id) {
        mRoot = root;
        mId = id;
        mIdName = null;
    }

    public YView(Object root, String idName) {
        mRoot = root;
        mIdName = idName;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        // A null result is not kept, so a later call tries again, e.g. once a Fragment has its
        // view.
        if (mView == null) {
            View v = find();
            mView = (T) v;
        }
        return mView;
    }

    private View find() {
        if (mRoot instanceof Activity) {
            // Activity is tested before View; any other Context root, such as an Application,
            // finds nothing here although context() accepts it.
            return ((Activity) mRoot).findViewById(getId());
        } else if (mRoot instanceof View) {
            return ((View) mRoot).findViewById(getId());
        } else if (mRoot instanceof Dialog) {
            return ((Dialog) mRoot).findViewById(getId());
        } else if (mRoot instanceof Fragment) {
            View v = ((Fragment) mRoot).getView();
            // A Fragment before its view is made, or after it is gone, gives null.
            return v == null ? null : v.findViewById(getId());
        }
        return null;
    }

    private Context context() {
        if (mRoot instanceof Context) {
            return (Context) mRoot;
        } else if (mRoot instanceof View) {
            return ((View) mRoot).getContext();
        } else if (mRoot instanceof Dialog) {
            return ((Dialog) mRoot).getContext();
        } else if (mRoot instanceof Fragment) {
            // A detached Fragment gives null here, so the id stays 0 until it is attached.
            return ((Fragment) mRoot).getActivity();
        }
        return null;
    }

    public int getId() {
        // Only a name-made holder looks up; one made with a number never does, and made with 0 it
        // keeps returning 0.
        if (mId == 0 && mIdName != null) {
            Context c = context();
            if (c != null) {
                mId = c.getResources().getIdentifier(mIdName, "id", c.getPackageName());
            }
        }
        return mId;
    }

    public boolean exist() {
        // This runs the lookup, so it can be called before any setter to avoid a null view.
        return get() != null;
    }

    public void setVisibility(int visibility) {
        get().setVisibility(visibility);
    }

    public int getVisibility() {
        return get().getVisibility();
    }

    public void setOnClickListener(View.OnClickListener l) {
        get().setOnClickListener(l);
    }

    public void setEnabled(boolean enabled) {
        get().setEnabled(enabled);
    }

    public boolean isSelected() {
        return get().isSelected();
    }

    public void setSelected(boolean selected) {
        get().setSelected(selected);
    }

    public void setBackgroundColor(int color) {
        get().setBackgroundColor(color);
    }
}
