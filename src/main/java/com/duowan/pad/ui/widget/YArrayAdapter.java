/*
 * An ArrayAdapter whose getView reuses the recycled cell or inflates the resource given at
 * construction. It then hands the cell and its item to the subclass's bindView.
 */
package com.duowan.pad.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * ArrayAdapter whose cells inflate the given layout and are filled by bindView.
 */
public abstract class YArrayAdapter<T> extends ArrayAdapter<T> {

    private final int mResource;

    public YArrayAdapter(Context context, int resource) {
        super(context, resource);
        mResource = resource;
    }

    public YArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Passes false for attachToRoot because the AdapterView adds the cell itself; parent
            // only supplies the layout params.
            view = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }
        // Runs for reused cells too, so bindView must set every field it shows.
        bindView(view, getItem(position));
        return view;
    }

    protected abstract void bindView(View view, T item);
}
