/*
 * Shows a grid of chat backgrounds and remembers the user's choice. On inflation the view fills a
 * ChatBgAdapter with six local resource entries, reads the saved choice from the common
 * preferences, and marks the matching tile. Tapping a tile moves the selection flag, saves the id
 * as a string, and sends ChangeChatBg with the id as an int. The close button returns to the
 * settings page through the LoginViewFlipper set in setParentView.
 */
package com.duowan.pad.dialog.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.ui.utils.NotificationUtil;
import com.duowan.pad.ui.view.YView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChooseChatBgView extends RelativeLayout {

    private YView<ImageButton> mCloseButton;

    private YView<GridView> mBgGrid;

    private ChatBgAdapter mAdapter;

    private LoginViewFlipper mLoginViewFlipper;

    /**
     * Preference key for the selected background, stored as the decimal string of a resource id;
     * initSelected reads it and saveSelectedChatBg writes it.
     */
    public static final String CHAT_BACKGROUND_SELECTED = "chat_background_selected";

    /**
     * One grid entry. When local is true, id is a resource id written as a string, which getView
     * parses back to an int; otherwise id is an image URL. The selection is matched by comparing
     * these id strings.
     */
    private class PictureInfo {
        PictureInfo(boolean local, String id) {
            this.local = local;
            this.id = id;
        }

        boolean local;
        public String id;
    }

    public ChooseChatBgView(Context context) {
        super(context);
        init(context);
    }

    public ChooseChatBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChooseChatBgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflation must come first so the YView lookups in initViews can find the child views; the
     * listeners then use the grid and adapter created there.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.choose_chat_bg_view, this, true);
        initViews();
        initListeners();
    }

    /**
     * Call this before the close button can be tapped, because its click handler uses the flipper
     * directly.
     */
    public void setParentView(LoginViewFlipper parent) {
        mLoginViewFlipper = parent;
    }

    private void initListeners() {
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoginViewFlipper.displaySettingView(true);
            }
        });
        mBgGrid.get().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Positions follow the order in which initAdapterData added the pictures.
                String selectedId = mAdapter.getItem(position).id;
                mAdapter.setSelectedId(selectedId);
                // Redraws the rows so the selected flag moves to the tapped tile.
                mAdapter.notifyDataSetChanged();
                // 保存背景选中状态
                saveSelectedChatBg(selectedId);
                // 通知切换聊天背景
                YY.send(YSignal.ChangeChatBg,Integer.parseInt(selectedId));
            }
        });
    }

    private void saveSelectedChatBg(String selectedId) {
        SharedPreferences preferences = NotificationUtil.getCommonPreference(getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CHAT_BACKGROUND_SELECTED, selectedId);
        // commit writes synchronously, so the choice is stored before the ChangeChatBg signal is
        // sent.
        editor.commit();
    }

    private void initViews() {
        mCloseButton = new YView<ImageButton>(this, R.id.chat_bg_back);
        mBgGrid = new YView<GridView>(this, R.id.chat_bg_grid_view);
        mAdapter = new ChatBgAdapter();
        // Data and selection are set before setAdapter so the first layout already shows the flag
        // on the right tile.
        initAdapterData();
        initSelected();
        mBgGrid.get().setAdapter(mAdapter);
    }

    private void initSelected() {
        // If nothing has been saved yet, the default is the string form of R.color.bg_chat, the
        // first grid entry, so that entry shows as selected.
        String selectedBg = NotificationUtil.getCommonPreference(getContext()).getString(
                CHAT_BACKGROUND_SELECTED, String.valueOf(R.color.bg_chat));
        mAdapter.setSelectedId(selectedBg);  //默认背景颜色
    }

    private void initAdapterData() {
        // All six entries are added as local resources, in grid order.
        Integer[] pic = { R.color.bg_chat, R.drawable.background_dream, R.drawable.background_facula,
                R.drawable.background_jokul, R.drawable.background_leaf, R.drawable.background_water };
        for (int i = 0; i < pic.length; i++) {
            PictureInfo pictureInfo = new PictureInfo(true, String.valueOf(pic[i]));
            mAdapter.addPicture(pictureInfo);
        }
    }

    private static class ChatBgAdapter extends BaseAdapter {

        /**
         * "-1" matches no entry, so no flag shows until setSelectedId is called.
         */
        private String selectedId = "-1";//默认无选中

        private List<PictureInfo> pictures = new ArrayList<PictureInfo>();

        public ChatBgAdapter() {
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public PictureInfo getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no ids of their own, so the position is used as the id.
            return position;
        }

        public void addPicture(PictureInfo pictureInfo) {
            pictures.add(pictureInfo);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Only a new row inflates its layout and looks up its children; a recycled row gets
            // its holder back from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_chat_bg_show, null);
                viewHolder.chatBgPreview = (ImageView) convertView
                        .findViewById(R.id.chat_bg_preview);
                viewHolder.selectedFlag = (ImageView) convertView.findViewById(R.id.selected_flag);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (pictures.get(position).local) {
                // A local entry's id string is turned back into the resource id to draw.
                viewHolder.chatBgPreview.setImageResource(Integer.parseInt(pictures.get(position).id));
            } else {
                String url = pictures.get(position).id;
                // A remote entry is loaded by URL in RGB_565, cached in memory and on disk.
                ImageLoader.getInstance().displayImage(
                                url,
                                viewHolder.chatBgPreview,
                                new DisplayImageOptions.Builder()
                                        .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                                        .cacheOnDisc(true).build());
            }
            // Both branches set the visibility, because a recycled row may still show the flag
            // from its last position.
            if (selectedId.equals(pictures.get(position).id)) {
                viewHolder.selectedFlag.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectedFlag.setVisibility(View.GONE);
            }
            return convertView;
        }

        private final class ViewHolder {
            ImageView chatBgPreview;
            ImageView selectedFlag;
        }

        public void setSelectedId(String selectedId) {
            this.selectedId = selectedId;
        }

    }
}
