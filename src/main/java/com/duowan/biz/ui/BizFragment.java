/*
 * Fragment base that delegates view creation and teardown to a FragmentHelper, which inflates the
 * IAFragment layout and binds annotated fields.
 */
package com.duowan.biz.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BizFragment extends Fragment {

    private FragmentHelper mHelper = new FragmentHelper(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mHelper.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The helper drops its root view before the framework tears the view down.
        mHelper.onDestroyView();
        super.onDestroyView();
    }

}
