package com.duowan.pad.Im;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the chat lists: it holds the messages in items; subclasses make a row with createView
 * and fill it with customizeView.
 */
public abstract class MessageAdapter<T> extends BaseAdapter {

    protected List<T> items = new ArrayList<T>();

    private final Context mContext;

    public MessageAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Null for a position outside the list.
     */
    @Override
    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createView(mContext);
        }
        customizeView(mContext, convertView, position);
        return convertView;
    }

    protected abstract View createView(Context context);

    protected abstract void customizeView(Context context, View convertView, int position);

    protected abstract boolean isSentFromMe(T msg);
}
