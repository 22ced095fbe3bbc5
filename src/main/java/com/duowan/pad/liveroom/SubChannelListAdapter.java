/*
 * Backs a two-level expandable list of sub-channels. setSubChannelList replaces the top-level
 * entries, setOnlineCount and updateSubSessionDetail patch them in place, and updateSeletedState
 * finds which row should be bold from the current sub-channel sid. Tapping a row stores its sid in
 * tojoinSid and asks ChannelModule for that channel's details; when updateSubSessionDetail later
 * receives an entry with that sid, changeSubSession refuses, asks for a password, or issues the
 * switch call. tojoinSid is shared by the row click, the detail callback and the password dialog
 * callbacks, and -1 marks that no join is pending.
 */
package com.duowan.pad.liveroom;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.util.FP;
import com.duowan.pad.R;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.channel.ChannelModule;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 子频道列表适配器
 */
public class SubChannelListAdapter extends BaseExpandableListAdapter {
    /**
     * Index inside the selected group's children, in the iteration order of its children map; -1
     * means no child row is selected.
     */
    private int selectedChildIndex;
    /**
     * Position of the selected entry in subChannelInfoList; -1 means none is selected.
     */
    private int selectedGroupIndex;
    /**
     * Sid of the sub-channel the user asked to enter, kept until its details arrive or the
     * password dialog is cancelled.
     */
    private long tojoinSid;
    /**
     * Used only to show the password dialog.
     */
    private FragmentManager fragmentManager;

    /**
     * The adapter keeps its own list, so later changes to the caller's list do not reach it; the
     * entries themselves are the caller's objects.
     */
    private List<TypeInfo.SubChannelInfo> subChannelInfoList = new ArrayList<TypeInfo.SubChannelInfo>();

    public SubChannelListAdapter(FragmentManager manager) {
        fragmentManager = manager;
    }

    /**
     * 代替Adapter对DataSet的管理，view只需调用该方法
     *
     * @param data 用于更新的子频道列表
     */
    public void setSubChannelList(List<TypeInfo.SubChannelInfo> data) {
        // The selection indices point into the old list, so they are cleared; updateSeletedState
        // has to run again to restore bold rows.
        subChannelInfoList.clear();
        selectedGroupIndex = -1;
        selectedChildIndex = -1;
        if (data != null) {
            subChannelInfoList.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        return subChannelInfoList.isEmpty();
    }

    public long getTojoinSid() {
        return tojoinSid;
    }

    public void setTojoinSid(long tojoinSid) {
        this.tojoinSid = tojoinSid;
    }

    /**
     * 代替Adapter对DataSet的管理，view只需调用该方法
     *
     * @param onlineCountList 用于更新的在线人数
     * @param notifyDataSet   是否立即通知UI刷新
     */
    public void setOnlineCount(List<TypeInfo.ChannelOnlineCount> onlineCountList, boolean notifyDataSet) {
        boolean needNotify = false;//本次更新是否会影响到用户看到的内容
        // onlineCountList must not be null, because the loop dereferences it directly.
        for (TypeInfo.ChannelOnlineCount onlineCount : onlineCountList) {
            long sid = onlineCount.sid;

            for (TypeInfo.SubChannelInfo subChannelInfo : subChannelInfoList) {
                // A matching sid whose count is unchanged does not count as a match, so the search
                // falls through into this entry's children and later entries; only a real change
                // sets needNotify.
                if (sid == subChannelInfo.sid && subChannelInfo.onlineCount != onlineCount.count) {//一级sub
                    subChannelInfo.onlineCount = onlineCount.count;
                    needNotify = true;
                    // Leaves the top-level scan and moves on to the next count.
                    break;
                } else if (!FP.empty(subChannelInfo.children)) {
                    // The copied list holds the same objects as the map, so writing onlineCount
                    // below updates the map's entries.
                    List<TypeInfo.SubChannelInfo> subSubChannels = new ArrayList<>(subChannelInfo.children.values());
                    for (TypeInfo.SubChannelInfo subSubChannelInfo : subSubChannels) {
                        if (sid == subSubChannelInfo.sid && subSubChannelInfo.onlineCount != onlineCount.count) {//二级sub
                            subSubChannelInfo.onlineCount = onlineCount.count;
                            needNotify = true;
                            // Leaves only this children loop; the scan of later top-level entries
                            // continues.
                            break;
                        }
                    }
                }
            }

        }
        // 只有当内容有变化时才重绘UI
        if (needNotify && notifyDataSet) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns true when the current sub-channel sid is found at either level. Example: if it is
     * the second child of the third entry, the group index becomes 2 and the child index 1. When
     * nothing matches, both indices keep their previous values.
     */
    public boolean updateSeletedState() {
        Properties.channelTopSid.get();
        long subChannelSid = Properties.channelSubSid.get();

        boolean up = false;
        for (TypeInfo.SubChannelInfo subChannelInfo : subChannelInfoList) {
            if (subChannelInfo.sid == subChannelSid) {//已在一级子频道
                selectedGroupIndex = subChannelInfoList.indexOf(subChannelInfo);
                selectedChildIndex = -1;
                up = true;
                break;
            } else if (!FP.empty(subChannelInfo.children)) {
                List<TypeInfo.SubChannelInfo> subSubChannelInfoList = new ArrayList<>(subChannelInfo.children.values());
                for (TypeInfo.SubChannelInfo secondSubChannelInfo : subSubChannelInfoList) {
                    if (secondSubChannelInfo.sid == subChannelSid) {//已在subChannel频道
                        selectedGroupIndex = subChannelInfoList.indexOf(subChannelInfo);
                        selectedChildIndex = subSubChannelInfoList.indexOf(secondSubChannelInfo);
                        return true;
                    }
                }
            }
        }
        return up;
    }

    /**
     * 更新Adapter.DataSet中的数据
     *
     * @param subChannelInfo 用于更新的子频道信息
     * @param needNotify     是否立即通知UI刷新
     */
    public void updateSubSessionDetail(TypeInfo.SubChannelInfo subChannelInfo, boolean needNotify) {
        // An update for the top channel has its childrenCount and children cleared before it goes
        // into the list, so it shows no expand button.
        if (subChannelInfo.sid == Properties.channelTopSid.get()) {//更新的是主频道
            subChannelInfo.childrenCount = 0;//清空子频道
            if (subChannelInfo.children != null) {
                subChannelInfo.children.clear();
            }
        }
        // Replaces the entry with the same sid. If none matches, the list is left unchanged.
        for (TypeInfo.SubChannelInfo info : subChannelInfoList) {
            if (subChannelInfo.sid == info.sid) {
                int idx = subChannelInfoList.indexOf(info);
                subChannelInfoList.set(idx, subChannelInfo);
                if (needNotify) {
                    notifyDataSetChanged();
                }
                break;
            }
        }
        // The pending-join check runs even when no entry was replaced.
        if (subChannelInfo.sid == tojoinSid) {
            changeSubSession(subChannelInfo);
        }
    }

    @Override
    public int getGroupCount() {
        return this.subChannelInfoList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the entry's childrenCount field, not the size of its children map.
        return (int) subChannelInfoList.get(groupPosition).childrenCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return subChannelInfoList.get(groupPosition);
    }

    /**
     * Rebuilds the child list on each call: the children map's values when the map has entries,
     * otherwise the list from ChannelModule for the group's sid. Returns null when childrenCount
     * is 0, and a childPosition past the list's end throws.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        TypeInfo.SubChannelInfo subChannelInfo = null;
        if (subChannelInfoList.get(groupPosition).childrenCount > 0) {
            List<TypeInfo.SubChannelInfo> children = new ArrayList<>();
            Map<Long, TypeInfo.SubChannelInfo> mapChild = subChannelInfoList.get(groupPosition).children;
            if (!FP.empty(mapChild)) {
                children.addAll(mapChild.values());
            } else {
                children.addAll(ChannelModule.subChannelChildrenBySid(subChannelInfoList.get(groupPosition).sid));
            }
            subChannelInfo = children.get(childPosition);
        }
        return subChannelInfo;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every id is 0 and hasStableIds is false, so the list cannot tell rows apart by id.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            // Group and child rows use the same layout. Each path looks up only the divider and
            // button it uses itself.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sub_channel_item, null);
            holder = new ViewHolder();

            holder.initView(convertView);
            holder.topDivider = convertView.findViewById(R.id.top_divider);
            holder.expandBtn = (ImageButton) convertView.findViewById(R.id.btn_expand);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final TypeInfo.SubChannelInfo subChannelInfo = subChannelInfoList.get(groupPosition);
        if (subChannelInfo == null) {
            return null;
        }
        // The first group row has no top divider, so no line is drawn above the list.
        if (groupPosition == 0) {//一级sub最上面一条线
            holder.topDivider.setVisibility(View.GONE);
        } else {
            holder.topDivider.setVisibility(View.VISIBLE);
        }//二级sub线在getChildView中

        if (subChannelInfo.childrenCount > 0) {
            holder.expandBtn.setVisibility(View.VISIBLE);
            holder.expandBtn.setSelected(isExpanded);

            // Assumes the adapter is attached to an ExpandableListView.
            final ExpandableListView listView = (ExpandableListView) parent;
            final ViewHolder h = holder;
            holder.expandBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button toggles expansion itself and keeps its selected state in step
                    // with the group's state.
                    if (listView.isGroupExpanded(groupPosition)) {
                        listView.collapseGroup(groupPosition);
                        h.expandBtn.setSelected(false);
                    } else {
                        // When the map already has entries, it is rebuilt from ChannelModule keyed
                        // by sid; the LinkedHashMap keeps the module's order, so child positions
                        // follow that list. An empty map is left as it is, and getChild then falls
                        // back to ChannelModule.
                        if (!FP.empty(subChannelInfo.children)) {
                            Map<Long, TypeInfo.SubChannelInfo> mapChild = new LinkedHashMap<>();
                            List<TypeInfo.SubChannelInfo> children = ChannelModule.subChannelChildrenBySid(subChannelInfo.sid);
                            for (TypeInfo.SubChannelInfo info : children) {
                                long sid = info.sid;
                                mapChild.put(sid, info);
                            }
                            subChannelInfo.children = mapChild;
                        }
                        listView.expandGroup(groupPosition);
                        h.expandBtn.setSelected(true);
                    }
                }
            });
        } else {
            holder.expandBtn.setVisibility(View.INVISIBLE);
        }

        // The group row is bold whenever its index is selected, so the parent of a selected child
        // is bold as well.
        if (groupPosition == selectedGroupIndex) {
            holder.channelName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            holder.channelName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        holder.setData(parent.getContext(), subChannelInfo);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sub_channel_item, null);
            holder = new ViewHolder();

            holder.initView(convertView);
            holder.childDivider = convertView.findViewById(R.id.child_divider);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final TypeInfo.SubChannelInfo subChannelInfo = (TypeInfo.SubChannelInfo) getChild(groupPosition, childPosition);
        if (subChannelInfo == null) {
            return null;
        }

        // A child row is bold only when both its group and its child index match.
        if (groupPosition == selectedGroupIndex && childPosition == selectedChildIndex) {
            holder.channelName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            holder.channelName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        holder.childDivider.setVisibility(View.VISIBLE);

        holder.setData(viewGroup.getContext(), subChannelInfo);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    private void changeSubSession(final TypeInfo.SubChannelInfo subChannelInfo) {
        TypeInfo.ChannelRole role = ChannelModule.getChannelRole();
        // Refuses entry when both guest-limit flags are Yes and the role ranks below
        // ChannelRoleNormal, and clears the pending join.
        if (subChannelInfo.guestLimit.isGuestLimit == TypeInfo.Bool.Yes && subChannelInfo.guestLimit.guestCannotEnter == TypeInfo.Bool.Yes && role.getValue() < TypeInfo.ChannelRole.ChannelRoleNormal.getValue()) {
            YToast.show(R.string.sub_channel_guest_limit);
            tojoinSid = -1;
        } else if (subChannelInfo.isProtected == TypeInfo.Bool.Yes && (role.getValue() < TypeInfo.ChannelRole.ChannelRoleCManager.getValue() || (isTopLevelSubChannel(subChannelInfo.sid) && role.getValue() < TypeInfo.ChannelRole.ChannelRolePManager.getValue()))) {
            tojoinSid = subChannelInfo.sid;
            showChannelPasswordDialog();
        } else {
            // Any other case switches directly with an empty password.
            Ln.call(E_Interface_Biz.E_changeSubChannel, subChannelInfo.sid, "");
        }
    }

    /**
     * Each call replaces the listener on the shared dialog instance. The dialog is shown only if
     * it is not already visible, so repeated calls do not stack dialogs.
     */
    public void showChannelPasswordDialog() {
        ChannelPasswordDialog.getInstance().setOnPwdConfirmListener(new ChannelPasswordDialog.OnPasswordConfirmListener() {
            @Override
            public void onCancel() {
                tojoinSid = -1;
            }

            @Override
            public void onConfirm(String pwd) {
                // Reads tojoinSid when the user confirms, not when the dialog opened.
                Ln.call(E_Interface_Biz.E_changeSubChannel, tojoinSid, pwd);
            }
        });
        if (!ChannelPasswordDialog.getInstance().isVisible()) {
            ChannelPasswordDialog.getInstance().show(fragmentManager, "channelPasswordDialog");
        }
    }

    /**
     * Scans top-level entries only, so a child channel's sid returns false.
     */
    private boolean isTopLevelSubChannel(long sid) {
        for (TypeInfo.SubChannelInfo subChannelInfo : subChannelInfoList) {
            if (subChannelInfo.sid == sid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-static, so the click listener bound in setData can write the adapter's tojoinSid.
     */
    private final class ViewHolder {
        /**
         * 内容根布局
         */
        public LinearLayout content;

        /**
         * 子频道名字
         */
        public TextView channelName;

        /**
         * 房间人数
         */
        public TextView memberCount;

        /**
         * 是否加密
         */
        public ImageView lock;

        /**
         * 一级节点间分割线
         */
        public View topDivider;

        /**
         * 子节点间分割线
         */
        public View childDivider;

        /**
         * Looked up only for group rows; child rows leave it null.
         */
        public ImageButton expandBtn;

        public void initView(View convertView) {
            content = (LinearLayout) convertView.findViewById(R.id.content);
            channelName = (TextView) convertView.findViewById(R.id.tv_channel_name);
            memberCount = (TextView) convertView.findViewById(R.id.tv_member_count);
            lock = (ImageView) convertView.findViewById(R.id.iv_lock);
        }

        public void setData(Context context, final TypeInfo.SubChannelInfo subChannelInfo) {
            channelName.setText(subChannelInfo.description);
            memberCount.setText(String.valueOf(subChannelInfo.onlineCount));
            if (subChannelInfo.isProtected == TypeInfo.Bool.Yes) {
                lock.setVisibility(View.VISIBLE);
            } else {
                lock.setVisibility(View.INVISIBLE);
            }
            // The listener is bound again on every call, so a recycled row always acts on the
            // entry it currently shows.
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a different channel only records its sid and requests details; the
                    // decision to join waits for updateSubSessionDetail.
                    if (subChannelInfo.sid != Properties.channelSubSid.get()) {//该item不是当前所在的子频道
                        tojoinSid = subChannelInfo.sid;
                        ChannelModule.querySubChannelDetail(subChannelInfo.sid);
                    } else {
                        YToast.show(R.string.already_in_subchannel);
                    }
                }
            });
        }
    }
}
