/*
 * Reflection helpers that fill annotated fields of an object. A view field gets a YView, built
 * from the IAYView id or from a resource id name derived from the field name. A Fragment field
 * gets the fragment that the FragmentManager holds for the IAFragment id. IABinding and
 * IABindingList annotations then register bindings on the object the field now points to. Each
 * field is assigned before its bindings are registered, because registration reads the assigned
 * view or fragment.
 */
package com.duowan.pad.ui.helpers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.view.View;

import com.duowan.ark.bind.Binding;
import com.duowan.ark.bind.E_Property_I;
import com.duowan.ark.bind.IValueConverter;
import com.duowan.ark.bind.ValueConverter;
import com.duowan.ark.def.E_Property;
import com.duowan.pad.ui.annotation.IABinding;
import com.duowan.pad.ui.annotation.IABindingList;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.annotation.IAYView;
import com.duowan.pad.ui.view.YView;
import com.duowan.sdk.def.E_DependencyProperty_Biz;
import com.yy.androidlib.util.logging.Logger;

import java.lang.reflect.Field;

public class Helper {

    private static final char ID_SEPARATOR = '_';

    /**
     * Passes a null Context, so format strings in the annotations are not applied to these
     * bindings.
     */
    public static void registerFieldBinding(Object target, Field f) {
        registerBinding(null, target, f.getAnnotation(IABinding.class));
        registerBindingList(null, target, f.getAnnotation(IABindingList.class));
    }

    public static void initYView(Object root, Object target, Field f) {
        IAYView iayv = f.getAnnotation(IAYView.class);
        if (iayv == null) {
            initDefaultYView(root, target, f);
        } else {
            initIAYView(root, target, f, iayv);
        }
    }

    /**
     * A field without IAYView is bound to the view whose id name is derived from the field name.
     */
    private static void initDefaultYView(Object root, Object target, Field f) {
        String fieldName = f.getName();
        YView<View> yv = new YView<View>(root, toIdName(fieldName));
        f.setAccessible(true);
        try {
            f.set(target, yv);
        } catch (Exception e) {
            Logger.error(target, "%s | %s", f, e);
        }
        registerYViewBinding(yv, f);
    }

    private static void initIAYView(Object root, Object target, Field f, IAYView iayv) {
        int id = iayv.id();
        YView<View> yv;
        // An id of 0 is treated as unset and falls back to the id name derived from the field
        // name.
        if (id == 0) {
            yv = new YView<View>(root, toIdName(f.getName()));
        } else {
            yv = new YView<View>(root, id);
        }
        f.setAccessible(true);
        try {
            f.set(target, yv);
        } catch (Exception e) {
            Logger.error(target, "%s | %s", f, e);
        }
        // E_Property_End is the "no binding" marker. text binds to E_TextView_Text and selected
        // binds to E_View_Selected.
        E_DependencyProperty_Biz binding = iayv.text();
        if (binding != E_DependencyProperty_Biz.E_Property_End) {
            com.duowan.ark.bind.Binding.register(yv.get(), E_Property.E_TextView_Text, binding);
        }
        binding = iayv.selected();
        if (binding != E_DependencyProperty_Biz.E_Property_End) {
            com.duowan.ark.bind.Binding.register(yv.get(), E_Property.E_View_Selected, binding);
        }
        registerYViewBinding(yv, f);
    }

    /**
     * The view's own Context is used so that format string resources resolve for these bindings.
     */
    private static void registerYViewBinding(YView<View> yv, Field f) {
        IABinding iab = f.getAnnotation(IABinding.class);
        IABindingList iabl = f.getAnnotation(IABindingList.class);
        if (iab != null || iabl != null) {
            View v = yv.get();
            Context context = v.getContext();
            registerBinding(context, v, iab);
            registerBindingList(context, v, iabl);
        }
    }

    public static void initFragment(Object target, FragmentManager fmgr, Field f) {
        IAFragment iaf = f.getAnnotation(IAFragment.class);
        if (iaf != null) {
            // findFragmentById returns null when no fragment has that id, and the field is still
            // set to that null.
            Fragment frag = fmgr.findFragmentById(iaf.value());
            f.setAccessible(true);
            try {
                f.set(target, frag);
            } catch (Exception e) {
                Logger.error(target, "%s | %s", f, e);
            }
            registerFieldBinding(frag, f);
        }
    }

    private static void registerBinding(Context r, Object t, IABinding iab) {
        if (iab != null) {
            E_Property_I prop = iab.dstProp();
            // When no destination property is given, a Property is built from the annotation's
            // method name and parameter type.
            if (prop == E_Property.E_Property_End) {
                prop = new Property(iab.method(), iab.type());
            }
            IValueConverter converter = null;
            int format = iab.format();
            // A nonzero format resource is wrapped in a FormatStringConverter only when a Context
            // is available to load the string.
            if (format != 0 && r != null) {
                converter = new ValueConverter.FormatStringConverter(r.getString(format));
            }
            com.duowan.ark.bind.Binding.register(t, prop, iab.value(), converter);
        }
    }

    private static void registerBindingList(Context r, Object t, IABindingList iabl) {
        if (iabl != null) {
            IABinding[] iabs = iabl.value();
            for (IABinding iab : iabs) {
                registerBinding(r, t, iab);
            }
        }
    }

    /**
     * Drops the first character, lowercases the second, and writes every later uppercase letter as
     * '_' plus its lowercase. For example, "mUserName" becomes "user_name". A name shorter than
     * two characters makes charAt(1) throw.
     */
    private static String toIdName(String fieldName) {
        String idName = String.valueOf(Character.toLowerCase(fieldName.charAt(1)));
        int idx = 2;
        int len = fieldName.length();
        char c;
        while (idx < len) {
            c = fieldName.charAt(idx);
            if (Character.isUpperCase(c)) {
                idName += String.valueOf(ID_SEPARATOR) + Character.toLowerCase(c);
            } else {
                idName += c;
            }
            ++idx;
        }
        return idName;
    }

    /**
     * Describes a setter that takes exactly one parameter. paramTypes returns the internal array
     * itself.
     */
    public static class Property implements E_Property_I {

        public Property(String method, Class<?> paramType) {
            mMethod = method;
            mParamTypes[0] = paramType;
        }

        @Override
        public String method() {
            return mMethod;
        }

        @Override
        public Class<?>[] paramTypes() {
            return mParamTypes;
        }

        private String mMethod;
        private Class<?>[] mParamTypes = new Class<?>[1];
    }
}
