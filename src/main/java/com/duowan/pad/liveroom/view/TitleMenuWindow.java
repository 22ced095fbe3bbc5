/*
 * A popup menu with a report entry and a collect-channel entry, sized from dimension resources and
 * dismissed on an outside touch. The setters only store click listeners, which are attached to the
 * views when showAsDropDown(View,int,int) runs, so the setters must be called before showing.
 */
package com.duowan.pad.liveroom.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duowan.pad.R;
import com.duowan.sdk.channel.ChannelFavoriteModule;

public class TitleMenuWindow extends PopupWindow {

    private LinearLayout report;
    private TextView collectChannel;
    private View popup;

    //Listener
    private View.OnClickListener mCollectListener;
    private View.OnClickListener mReportListener;

    public TitleMenuWindow(Context context) {
        super(context);
        popup = LayoutInflater.from(context).inflate(R.layout.popup_window, null);

        report = (LinearLayout) popup.findViewById(R.id.popup_report);
        collectChannel = (TextView) popup.findViewById(R.id.collect_channel);

        setContentView(popup);
        setWidth(context.getResources().getDimensionPixelSize(R.dimen.ndp_210));
        setHeight(context.getResources().getDimensionPixelSize(R.dimen.ndp_48));
        setOutsideTouchable(true);
        setFocusable(true);

        // Fully transparent background.
        Drawable d = new ColorDrawable(0);
        setBackgroundDrawable(d);
        init();
    }

    private void init() {
        // The label is picked once, at construction, from the current favorite state, and is not
        // refreshed while the window exists.
        if (ChannelFavoriteModule.isMyFavorite()) {
            collectChannel.setText(R.string.cancel_collect);
        } else {
            collectChannel.setText(R.string.collect_channel);
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        // Attaching here picks up whichever listeners were set last; a null listener leaves that
        // view without a click handler.
        initListener();
        super.showAsDropDown(anchor, xoff, yoff);
    }

    private void initListener() {
        report.setOnClickListener(mReportListener);
        collectChannel.setOnClickListener(mCollectListener);
    }

    /**
     * popwindow的举报点击事件
     * @param listener
     */
    public void setReportClickListener(View.OnClickListener listener) {
        mReportListener = listener;
    }

    /**
     * Stored until the next showAsDropDown.
     */
    public void setCollectListener(View.OnClickListener listener) {
        mCollectListener = listener;
    }

}
