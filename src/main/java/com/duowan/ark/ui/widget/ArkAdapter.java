package com.duowan.ark.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * A list adapter with one item layout per view type (getItemViewType picks the index into the
 * layouts); subclasses fill a view from its item in bindView.
 */
public abstract class ArkAdapter<T> extends ArrayAdapter<T> {
    private final int[] mLayoutIds;

    public ArkAdapter(Context context, int[] layoutIds) {
        super(context, 0);
        mLayoutIds = layoutIds;
    }

    @Override
    public int getViewTypeCount() {
        return mLayoutIds.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(mLayoutIds[getItemViewType(position)], parent, false);
        }
        bindView(view, getItem(position));
        return view;
    }

    protected abstract void bindView(View view, T item);
}
