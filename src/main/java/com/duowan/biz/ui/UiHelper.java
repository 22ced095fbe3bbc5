/*
 * Fills a UI object's fields by reflection. initFields walks the class of mAccept and each
 * superclass below a stopping class. Every declared field whose type is an ArkView gets a new
 * ArkView built on the subclass's view root. Every Fragment field with an IAFragment annotation
 * gets the fragment with that id from the subclass's FragmentManager. Subclasses supply the root
 * and the manager, so both must be ready before initFields runs.
 */
package com.duowan.biz.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;

import com.duowan.ark.ui.ArkView;
import com.duowan.ark.ui.annotation.IAFragment;
import com.duowan.ark.ui.annotation.IAView;
import com.duowan.ark.util.L;
import com.duowan.biz.Helper;

import java.lang.reflect.Field;

public abstract class UiHelper<T> extends Helper<T> {
    private static final char ID_SEPARATOR = '_';

    public UiHelper(T accept) {
        super(accept);
    }

    /**
     * Fills the view and fragment fields declared by the accepted object's class and its
     * superclasses below baseClass.
     */
    protected void initFields(Class<?> baseClass) {
        // baseClass must be a superclass of the accepted object's class; otherwise the walk
        // reaches null and getDeclaredFields throws a NullPointerException. Fields declared on
        // baseClass and above are skipped.
        for (Class<?> clazz = mAccept.getClass(); clazz != baseClass; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (ArkView.class.isAssignableFrom(field.getType())) {
                    initView(getViewRoot(), field);
                } else if (Fragment.class.isAssignableFrom(field.getType())) {
                    initFragment(getFragmentManager(), field);
                }
            }
        }
    }

    private void initView(Object root, Field field) {
        ArkView<View> view;
        IAView iv = field.getAnnotation(IAView.class);
        // With no annotation, or an IAView id of 0, the id name is derived from the field name; a
        // non-zero id is used directly.
        if (iv == null) {
            view = new ArkView<>(root, toIdName(field.getName()));
        } else {
            int id = iv.value();
            if (id == 0) {
                view = new ArkView<>(root, toIdName(field.getName()));
            } else {
                view = new ArkView<>(root, id);
            }
        }

        // setAccessible lets private fields be set; if setting fails, the error is logged and the
        // field keeps its old value.
        field.setAccessible(true);
        try {
            field.set(mAccept, view);
        } catch (Exception e) {
            L.error(mAccept, "initView failed. %s | %s", field, e);
        }
    }

    private void initFragment(FragmentManager fragmentManager, Field field) {
        Fragment frag;
        IAFragment ifrag = field.getAnnotation(IAFragment.class);
        // Fragment fields without the annotation are left alone; an unknown id makes
        // findFragmentById return null, and that null is stored.
        if (ifrag != null) {
            frag = fragmentManager.findFragmentById(ifrag.value());
            field.setAccessible(true);
            try {
                field.set(mAccept, frag);
            } catch (Exception e) {
                L.error(mAccept, "initFragment failed. %s | %s", field, e);
            }
        }
    }

    /**
     * Drops the first character, lowercases the second, and turns each later capital into an
     * underscore plus its lowercase. So mNoNetwork becomes no_network and mURLView becomes
     * u_r_l_view. Names shorter than two characters throw.
     */
    private String toIdName(String fieldName) {
        String idName = String.valueOf(Character.toLowerCase(fieldName.charAt(1)));
        int length = fieldName.length();
        for (int i = 2; i < length; i++) {
            char c = fieldName.charAt(i);
            if (Character.isUpperCase(c)) {
                idName = idName + ID_SEPARATOR + Character.toLowerCase(c);
            } else {
                idName = idName + c;
            }
        }
        return idName;
    }

    protected abstract Object getViewRoot();

    protected abstract FragmentManager getFragmentManager();
}
