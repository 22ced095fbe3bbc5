/*
 * Shows the channels in the local history as a grid, read straight from ChannelModule rather than
 * downloaded, so it skips the network and login checks. Each refresh empties the adapter, converts
 * the history entries into live infos in reverse order, and shows them or an empty alert whose
 * button sends a navigation signal. A long press asks for confirmation and then deletes the
 * channel from both the module's history and the adapter.
 */
package com.duowan.pad.homepage.content;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.dialog.SimpleDialog;
import com.duowan.pad.homepage.ChannelInfo;
import com.duowan.pad.ui.widget.AlertView;
import com.duowan.sdk.channel.ChannelModule;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.List;

public class HistoryGridContent extends LiveGridContent {
    List<TypeInfo.HistoryChannelInfo> datas;

    @Override
    protected void init() {
        super.init();
        mRefreshableView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Declared final so the dialog's close listener, which runs later, deletes exactly
                // this entry.
                final ChannelInfo.Base info = (ChannelInfo.Base) parent.getAdapter().getItem(position);
                SimpleDialog.Builder builder = new SimpleDialog.Builder(getActivity());
                builder.setTitle(R.string.delete_prompts);
                builder.setMessage(R.string.is_delete_channel);
                builder.setCancelBtn(R.string.cancel);
                builder.setOkBtn(R.string.confirm);
                builder.setOnCloseListener(new SimpleDialog.OnDialogCloseListener() {
                    @Override
                    public void onClose(boolean ok, SimpleDialog dialog) {
                        if (ok) {
                            // Removing from both the stored history and the adapter updates the
                            // grid without a reload.
                            ChannelModule.delHistoryChannel(info.sid);
                            mAdapter.remove(info);
                        }
                    }
                });
                SimpleDialog dialog = builder.create();
                dialog.show();
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire.
                return true;
            }
        });
    }

    @Override
    public void refresh(boolean useCache) {
        // Emptied before the gate in super.refresh, so the grid is cleared even when that call
        // only logs a missing tab.
        mAdapter.clear();
        super.refresh(useCache);
    }

    @Override
    protected int getInfoLayoutId() {
        return R.layout.homepage_content_info_search;
    }

    @Override
    protected boolean preprocesser() {
        // History is stored locally, so neither network nor login is needed.
        return true;
    }

    @Override
    protected void refreshContent(boolean useCache) {
        // not show live info
        showHistoryChannels();
    }

    @Override
    protected void bindInfo(View view, ChannelInfo.Base info) {
        ImageView singerCardView = (ImageView) view.findViewById(R.id.singer_card);
        TextView liveNameView = (TextView) view.findViewById(R.id.live_name);
        ImageLoader.getInstance().displayImage(info.thumb, singerCardView, mDisplayImageOptions);
        liveNameView.setText(info.name);
    }

    @Override
    protected void showEmptyInfoAlert() {
        showEmptyHistoryInfoAlert();
    }

    private void showEmptyHistoryInfoAlert() {
        AlertHolds holds = new AlertHolds();
        holds.messageRes = R.string.content_alert_o;
        holds.buttonTextRes = R.string.content_alert_m;
        holds.clickListener = new AlertView.OnBtnClickedListener() {
            @Override
            public void onBtnClicked(int witchBtn) {
                YY.send(YSignal.ClickNavigationBar, 0);
            }
        };
        showAlert(holds);
    }

    private void showHistoryChannels() {
        datas = ChannelModule.historyChannels();
        ArrayList<ChannelInfo.Live> infos = new ArrayList<ChannelInfo.Live>();
        if (datas != null) {
            // Walks the history backwards, so entries A, B, C appear in the grid as C, B, A;
            // subSid is set to 0 for every entry.
            for (int i = datas.size() - 1; i >= 0; i--) {
                TypeInfo.HistoryChannelInfo data = datas.get(i);
                ChannelInfo.Live info = new ChannelInfo.Live();
                info.sid = data.channelID;
                info.subSid = 0;
                info.thumb = data.strIconUrl;
                info.name = data.strName;
                infos.add(info);
            }
        }
        show(infos);
    }

    private void show(ArrayList<ChannelInfo.Live> infos) {
        // mRefreshAnimation is null until onInit has built it, hence the check before stopping the
        // spin.
        if (mRefreshAnimation != null) {
            mRefreshAnimation.cancel();
        }
        mAdapter.clear();
        if (infos.size() == 0) {
            showEmptyInfoAlert();
        }
        else {
            mAdapter.addAll(infos);
            showInfos();
        }
    }
}
