package com.duowan.ark.ui;

import android.view.View;

import com.duowan.pad.ui.view.YView;

/**
 * A view of an owner (activity, view, dialog or fragment), found by id or id name on first use.
 */
public class ArkView<T extends View> extends YView<T> {

    public ArkView(Object root, int id) {
        super(root, id);
    }

    public ArkView(Object root, String idName) {
        super(root, idName);
    }
}
