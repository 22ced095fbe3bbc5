/*
 * Feeds an expandable list with one row per speaker and no child rows, taking the rows from one of
 * three lists chosen by channelSpeakStyle: 2 uses micqueueStyList, 1 uses chairmanStyList, and any
 * other value uses freeStyList. updateMicQueueUserInfo replaces the queue list as a whole, while
 * startAudio and stopAudio add or remove single users in the chairman and free lists. Portraits
 * are cached by uid and looked up when each row is bound. Every method that changes data ends with
 * notifyDataSetChanged so the list redraws.
 */
package com.duowan.pad.liveroom;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.util.FP;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.ui.liveshow.MicAvatar;
import com.duowan.sdk.channel.ChannelMicQueueModule;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.yy.sdk.TypeInfo.ChannelRole;
import com.yy.sdk.TypeInfo.ChannelUserInformation;
import com.yy.sdk.TypeInfo.ChannelUserRole;
import com.yy.sdk.TypeInfo.UserBaseInfo;
import com.yy.sdk.TypeInfo.UserPortrait;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MicQueueListAdapter extends BaseExpandableListAdapter {
    /**
     * Queue order as last supplied; index 0 is the head of the queue, and getGroupView shows
     * progress for that row.
     */
    private List<ChannelUserInformation> micqueueStyList = new ArrayList<ChannelUserInformation>();
    /**
     * Keyed by uid; entries build up across updates and are dropped only by clear().
     */
    private Map<Long, UserPortrait> micLogoUrlMap = new HashMap<Long, UserPortrait>();
    /**
     * Filled only by startAudio, and only when the user's first role is at least
     * ChannelRoleCManager.
     */
    private List<ChannelUserInformation> chairmanStyList = new ArrayList<ChannelUserInformation>(); // 只要有演讲权限就放里面
    private List<ChannelUserInformation> freeStyList = new ArrayList<ChannelUserInformation>();
    /**
     * Stays -1 until setMicQueueStyle is called, so the free list backs the rows by default.
     */
    private int channelSpeakStyle = -1;
    /**
     * Uids already re-queried because of an empty nickname, so each uid triggers at most one
     * request until clear().
     */
    private List<Long> requeryUsers = new ArrayList<Long>();

    /**
     * Copies the entries instead of keeping the caller's list; null leaves an empty queue.
     */
    public void updateMicQueueUserInfo(List<ChannelUserInformation> userInfoList) {
        micqueueStyList.clear();
        if (userInfoList != null) {
            micqueueStyList.addAll(userInfoList);
        }
        notifyDataSetChanged();
    }

    /**
     * A later portrait for the same uid overwrites the earlier one.
     */
    public void updateMicQueuePortraits(List<UserPortrait> infoList) {
        for (UserPortrait userPortrait : infoList) {
            micLogoUrlMap.put(userPortrait.uid, userPortrait);
        }
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the free list as a copy of the chairman list, in chairman order, so users who were
     * only in the free list are dropped.
     */
    public void updateFreeStyList() {
        freeStyList.clear();
        freeStyList.addAll(chairmanStyList);
        notifyDataSetChanged();
    }

    /**
     * Resets every list and map but keeps channelSpeakStyle.
     */
    public void clear() {
        micLogoUrlMap.clear();
        micqueueStyList.clear();
        chairmanStyList.clear();
        freeStyList.clear();
        requeryUsers.clear();
        notifyDataSetChanged();
    }

    /**
     * Looks only at the queue list, whichever list currently backs the rows.
     */
    public boolean isEmpty() {
        return FP.empty(micqueueStyList);
    }

    public void startAudio(ChannelUserInformation channelUserInfo) {
        List<ChannelUserRole> roles = channelUserInfo.roles;
        // Only the first role is compared, by numeric value; a user with no roles goes into the
        // free list only.
        if (roles.size() > 0 && roles.get(0).role.getValue() >= ChannelRole.ChannelRoleCManager.getValue()) {
            // Duplicate checks use List.contains, so they follow ChannelUserInformation.equals.
            if (!chairmanStyList.contains(channelUserInfo)) {
                chairmanStyList.add(channelUserInfo);
            }
        }
        if (!freeStyList.contains(channelUserInfo)) {
            freeStyList.add(channelUserInfo);
        }
        notifyDataSetChanged();
    }

    public void stopAudio(ChannelUserInformation channelUserInfo) {
        // Removing a user who is absent from either list leaves that list unchanged.
        freeStyList.remove(channelUserInfo);
        chairmanStyList.remove(channelUserInfo);
        notifyDataSetChanged();
    }

    public boolean isOnMic() {
        for (ChannelUserInformation channelUserInformation : micqueueStyList) {
            // Compares against the int value of the current uid property.
            if (channelUserInformation.userInfo.uid == Properties.uid.get().intValue()) {
                return true;
            }
        }
        return false;
    }

    public void setMicQueueStyle(int channelSpeakStyle) {
        this.channelSpeakStyle = channelSpeakStyle;
        notifyDataSetChanged();
    }

    /**
     * Uses the same style rule as getGroupCount, so only the list that currently backs the rows is
     * refreshed.
     */
    public void updateUserInfo(ChannelUserInformation channelUserInfo) {
        if (channelSpeakStyle == 2) {
            updateUserInfo(micqueueStyList, channelUserInfo);
        } else if (channelSpeakStyle == 1) {
            updateUserInfo(chairmanStyList, channelUserInfo);
        } else {
            updateUserInfo(freeStyList, channelUserInfo);
        }
    }

    /**
     * Every entry whose uid matches has its fields overwritten in place; with no match, the list
     * is unchanged but a redraw is still requested.
     */
    private void updateUserInfo(List<ChannelUserInformation> userInfos, ChannelUserInformation channelUserInfo) {
        for (ChannelUserInformation userInformation : userInfos) {
            if (userInformation.userInfo.uid == channelUserInfo.userInfo.uid) {
                userInformation.userInfo = channelUserInfo.userInfo;
                userInformation.sid = channelUserInfo.sid;
                userInformation.roles = channelUserInfo.roles;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        // For example, style 2 with three queued users gives three rows, even if the chairman list
        // is empty.
        return channelSpeakStyle == 2 ? micqueueStyList.size() : channelSpeakStyle == 1 ? chairmanStyList.size() : freeStyList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return channelSpeakStyle == 2 ? micqueueStyList.get(groupPosition) : channelSpeakStyle == 1 ? chairmanStyList.get(groupPosition) : freeStyList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The position serves as the id, which fits with hasStableIds returning false.
        return groupPosition;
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;
        // Reuses the recycled row and its tagged ViewHolder; only new rows are inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.liveroom_micqueue_item, null);
            viewHolder = new ViewHolder();
            viewHolder.initView(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final UserBaseInfo userBaseInfo;

        if (2 == channelSpeakStyle) {
            userBaseInfo = micqueueStyList.get(groupPosition).userInfo;
        } else if (1 == channelSpeakStyle) {
            userBaseInfo = chairmanStyList.get(groupPosition).userInfo;
        } else {
            userBaseInfo = freeStyList.get(groupPosition).userInfo;
        }
        viewHolder.micName.setText(userBaseInfo.nick);
        // An empty nickname triggers one re-query per uid; later binds of the same row skip the
        // request.
        if (FP.empty(viewHolder.micName.getText()) && !requeryUsers.contains(userBaseInfo.uid)) {
            requeryUsers.add(userBaseInfo.uid);
            Ln.call(E_Interface_Biz.E_requeryMicUserInfo, userBaseInfo.uid);
        }
        UserPortrait portrait = micLogoUrlMap.get(userBaseInfo.uid);
        // The avatar is updated only when a portrait for this uid is cached.
        if (portrait != null) {
            viewHolder.micAvatar.setAvatar(portrait.valueID, portrait.portraitUrl);
        }

        // In queue mode, only row 0 shows progress; if row 0 is the current user, progress shows
        // only while the mic is open. In the other modes, every row shows progress.
        if (channelSpeakStyle == 2) {
            if (groupPosition == 0) {
                if (userBaseInfo.uid == Properties.uid.get().intValue()) {
                    if (ChannelMicQueueModule.isMicOpened()) {
                        viewHolder.micAvatar.setDisplayProgress(true);
                    } else {
                        viewHolder.micAvatar.setDisplayProgress(false);
                    }
                } else {
                    viewHolder.micAvatar.setDisplayProgress(true);
                }
            } else {
                viewHolder.micAvatar.setDisplayProgress(false);
            }
        } else {
            viewHolder.micAvatar.setDisplayProgress(true);
        }

        // A new listener is set on each bind, so a recycled view opens the dialog for the user now
        // shown. The parent's context is cast to Activity to get its FragmentManager.
        viewHolder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (YY.login(parent.getContext())) {
                    FragmentManager fm = ((Activity) (parent.getContext())).getFragmentManager();
                    UserInfoDialog.getInstance().setUid(userBaseInfo.uid, userBaseInfo.nick).show(fm, "UserInfo");
                }
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Holds the three child views looked up once per inflated row.
     */
    private final class ViewHolder {
        public MicAvatar micAvatar;
        public TextView micName;
        public LinearLayout content;

        public void initView(View view) {
            micAvatar = (MicAvatar) view.findViewById(R.id.micAvatar);
            micName = (TextView) view.findViewById(R.id.micName);
            content = (LinearLayout) view.findViewById(R.id.content_layout);
        }
    }
}
