/*
 * Immutable menu entry holding a menu id plus drawable and string resource ids, looked up through
 * a Context on each request.
 */
package com.duowan.pad.liveroom.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class MenuItem {
    private final int mTextId;
    private final int mIconId;
    private final int mMenuId;

    public MenuItem(int id, int iconId, int textId) {
        mMenuId = id;
        mIconId = iconId;
        mTextId = textId;
    }

    public MenuItem(int id, int textId) {
        mMenuId = id;
        // Entries built with this constructor store 0 as the icon resource id.
        mIconId = 0;
        mTextId = textId;
    }

    public int getMenuId() {
        return mMenuId;
    }

    public int getTextId() {
        return mTextId;
    }

    public int getIconId() {
        return mIconId;
    }

    public Drawable getIcon(Context context) {
        return context.getResources().getDrawable(mIconId);
    }

    public String getText(Context context) {
        return context.getResources().getString(mTextId);
    }
}
