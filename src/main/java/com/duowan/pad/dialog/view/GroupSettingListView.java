/*
 * Builds the group notification list page that sits inside LoginViewFlipper. getList reads every
 * group from ImModel and sorts each one into a remind, not-remind or shield bucket by its stored
 * message mode. updateAdapter then joins the non-empty buckets into one adapter, so a single
 * ListView shows each section title above its groups. Tapping a group row passes its BaseGroupInfo
 * to the flipper to open the mode chooser, and the back button returns to the message notification
 * page. setParentView must be called before any click, because every listener goes through
 * mLoginViewFlipper.
 */
package com.duowan.pad.dialog.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.pad.Im.ImAvatar;
import com.duowan.pad.R;
import com.duowan.pad.ui.utils.NotificationUtil;
import com.duowan.pad.ui.view.YView;
import com.yy.sdk.ImModel;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupSettingListView extends RelativeLayout {
    private LoginViewFlipper mLoginViewFlipper = null;
    /**
     * These three buckets are rebuilt by getList and copied into mAdapter by updateAdapter. After
     * getList runs, index 0 of each bucket is its header entry.
     */
    private List<BaseGroupInfo> mRemindGroups;
    private List<BaseGroupInfo> mNotRemindGroups;
    private List<BaseGroupInfo> mShieldGroups;
    /**
     * The one adapter behind the list. It is created and attached once in initView and refilled in
     * place afterwards.
     */
    private GroupRemindAdapter mAdapter;

    private YView<ImageButton> mBackButton;
    private YView<ListView> mRemindGroupList;
    /**
     * A scroll hint image. It is shown while the list moves and hidden once the list rests with
     * its last row visible.
     */
    private YView<ImageView> mCanScrollSign;

    public GroupSettingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public GroupSettingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GroupSettingListView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Inflating must come first, because initView looks up child ids inside this layout and
        // initListener uses the views that initView wraps.
        LayoutInflater.from(context).inflate(R.layout.dialog_group_setting_list, this, true);
        initList();
        initView();
        initListener();
    }

    private void initList() {
        mRemindGroups = new ArrayList<BaseGroupInfo>();
        mNotRemindGroups = new ArrayList<BaseGroupInfo>();
        mShieldGroups = new ArrayList<BaseGroupInfo>();
    }

    public void getList() {
        // Clearing and then adding the header first lets repeated calls rebuild the sections
        // without duplicating rows.
        mRemindGroups.clear();
        mNotRemindGroups.clear();
        mShieldGroups.clear();
        mRemindGroups.add(new BaseGroupInfo(false, -1, null, getContext().getString(R.string.group_remind)));
        mNotRemindGroups.add(new BaseGroupInfo(false, -1, null, getContext().getString(R.string.group_not_remind)));
        mShieldGroups.add(new BaseGroupInfo(false, -1, null, getContext().getString(R.string.group_shield)));

        // If this returns null, the buckets keep only their headers and the adapter is not
        // refreshed, so the list keeps its previous rows.
        List<Long> groups = ImModel.getGroupList();
        if (groups != null) {
            for (long group : groups) {
                TypeInfo.GroupFullProps groupInfo = ImModel.getGroupInfo(group);
                // 0: remind, 1: not remind, 2: shield
                switch (NotificationUtil.getGroupMsgMode(getContext(), groupInfo.groupId)) {
                case 0:
                    mRemindGroups.add(new BaseGroupInfo(true, group, groupInfo.logoUrl, groupInfo.groupName));
                    break;
                case 1:
                    mNotRemindGroups.add(new BaseGroupInfo(true, group, groupInfo.logoUrl, groupInfo.groupName));
                    break;
                case 2:
                    mShieldGroups.add(new BaseGroupInfo(true, group, groupInfo.logoUrl, groupInfo.groupName));
                    break;
                // A mode other than 0, 1 or 2 leaves the group out of every section.
                default:
                    break;
                }
            }
            updateAdapter();
        }
    }

    private void initListener() {
        mBackButton.get().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Left slide animations take the flipper back to the message notification
                    // page.
                    mLoginViewFlipper.showView(R.anim.left_in, R.anim.right_out, LoginViewFlipper.MESSAGE_NOTIFICATION_VIEW);
            }
        });
        mRemindGroupList.get().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows have isGroup false and ignore taps; only group rows open the mode
                // chooser.
                if (mAdapter.getItem(position).isGroup) {
                    mLoginViewFlipper.displayGroupMsgModeView(mAdapter.getItem(position));
                }
            }
        });
        mRemindGroupList.get().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fling and touch scrolling both show the hint. Idle hides it only at the end of
                // the list.
                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    mCanScrollSign.setVisibility(View.VISIBLE);
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // The hint stays unless the last row is on screen. For example, with 8 rows
                    // and rows 2 to 6 visible, 6 is not 7, so the hint remains to signal more rows
                    // below.
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        mCanScrollSign.setVisibility(View.GONE);
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    mCanScrollSign.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void initView() {
        mBackButton = new YView<ImageButton>(this, R.id.group_setting_back);
        mRemindGroupList = new YView<ListView>(this, R.id.group_remind);
        mAdapter = new GroupRemindAdapter();
        // The adapter starts empty. Rows appear only after getList or updateAdapter fills it.
        mRemindGroupList.get().setAdapter(mAdapter);
        mCanScrollSign = new YView<ImageView>(this, R.id.iv_can_scroll_sign);
    }

    public void updateAdapter() {
        mAdapter.clear();
        // A size above 1 means the bucket holds at least one group beyond its header, so empty
        // sections show no title. For example, 2 remind groups, no not-remind groups and 1
        // shielded group give header, g, g, header, g: 5 rows.
        if (mRemindGroups.size() > 1) {
            mAdapter.addAll(mRemindGroups);
        }
        if (mNotRemindGroups.size() > 1) {
            mAdapter.addAll(mNotRemindGroups);
        }
        if (mShieldGroups.size() > 1) {
            mAdapter.addAll(mShieldGroups);
        }
        // notifyDataSetChanged is required after the in-place clear and addAll, or the ListView
        // keeps drawing the old rows.
        mAdapter.notifyDataSetChanged();
    }

    private static class GroupRemindAdapter extends BaseAdapter {
        /**
         * A flat list of header and group rows in display order; positions in the ListView index
         * straight into it.
         */
        private List<BaseGroupInfo> itemInfos;

        public GroupRemindAdapter() {
            itemInfos = new ArrayList<GroupSettingListView.BaseGroupInfo>();
        }

        @Override
        public int getCount() {
            return itemInfos.size();
        }

        @Override
        public BaseGroupInfo getItem(int position) {
            return itemInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across refreshes.
            return position;
        }

        public void addAll(List<BaseGroupInfo> itemInfos) {
            this.itemInfos.addAll(itemInfos);
        }

        public void clear() {
            itemInfos.clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled through a ViewHolder stored in the tag, so findViewById runs only
            // when a new row is inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_remind, null);
                viewHolder.avatar = (ImAvatar) convertView.findViewById(R.id.group_avatar);
                viewHolder.groupName = (TextView) convertView.findViewById(R.id.group_name);
                viewHolder.arrows = (ImageView) convertView.findViewById(R.id.arrows);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.avatar.setDefaultImAvatarResId(R.drawable.bg_default_group_portrait);
            // The logo URL is set even for headers, where it is null; the header branch below then
            // hides the avatar.
            viewHolder.avatar.setAvatarUrl(getItem(position).logoUrl, false, false);
            viewHolder.groupName.setText(getItem(position).groupName);

            // Recycled rows can switch between the header and group kinds, so each branch resets
            // background, arrow, avatar visibility, height, margins and text size. Skipping one
            // would leave a recycled row styled as the other kind.
            RelativeLayout.LayoutParams lp = (LayoutParams) viewHolder.groupName.getLayoutParams();
            Resources res = parent.getContext().getResources();
            if (getItem(position).isGroup) {
                convertView.setBackgroundResource(R.color.white);
                viewHolder.arrows.setVisibility(View.VISIBLE);

                lp.height = res.getDimensionPixelSize(R.dimen.ndp_50);
                lp.setMargins(res.getDimensionPixelSize(R.dimen.ndp_28), res.getDimensionPixelSize(R.dimen.ndp_20),
                        res.getDimensionPixelSize(R.dimen.ndp_20), 0);
                viewHolder.groupName.setLayoutParams(lp);
                viewHolder.avatar.setVisibility(View.VISIBLE);
                viewHolder.groupName.setText(getItem(position).groupName);
                // getDimension returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid
                // scaling it a second time.
                viewHolder.groupName.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.ndp_18));
            } else {
                convertView.setBackgroundResource(R.color.transparent);
                viewHolder.arrows.setVisibility(View.GONE);

                // Header rows are taller, with larger top and right margins and larger text than
                // group rows, and they have no arrow.
                lp.height = res.getDimensionPixelSize(R.dimen.ndp_60);
                lp.setMargins(res.getDimensionPixelSize(R.dimen.ndp_28), res.getDimensionPixelSize(R.dimen.ndp_25),
                        res.getDimensionPixelSize(R.dimen.ndp_25), 0);
                viewHolder.groupName.setLayoutParams(lp);
                viewHolder.avatar.setVisibility(View.GONE);
                viewHolder.groupName.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.ndp_20));
            }

            return convertView;
        }

        private final class ViewHolder {
            TextView groupName;
            ImAvatar avatar;
            ImageView arrows;
        }
    }

    public void setParentView(LoginViewFlipper parent) {
        mLoginViewFlipper = parent;
    }

    /**
     * The row model shared by the adapter and the flipper. For group rows, id is the group id from
     * ImModel; headers use -1 with a null logoUrl and a title string as groupName.
     */
    public static class BaseGroupInfo {
        boolean isGroup;  // to judge it is the group or the title.
        long id;
        String logoUrl;
        String groupName;
        public BaseGroupInfo(boolean isGroup, long id, String logoUrl, String groupName) {
            this.isGroup = isGroup;
            this.id = id;
            this.logoUrl = logoUrl;
            this.groupName = groupName;
        }
    }
}
