/*
 * Keeps the channel member list for a flat expandable list in which each member is a group row
 * with no children. setMemberList either starts over (startId 0) or appends a page, skips members
 * with an empty nick or a uid already held, re-sorts the whole list by channel role and refreshes.
 * memberList holds the display order and memberId holds the uids already taken; the two are always
 * filled and cleared together. getGroupView binds a recycled row with a gender- and role-specific
 * icon and a name colour from the night setting and VIP grade. A click on the row opens the shared
 * user info dialog once the login check passes.
 */
package com.duowan.pad.liveroom;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.ark.util.FP;
import com.duowan.ark.util.L;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.sdk.channel.ChannelModule;
import com.yy.sdk.ChannelModel;
import com.yy.sdk.TypeInfo.ChannelRole;
import com.yy.sdk.TypeInfo.ChannelUserInformation;
import com.yy.sdk.TypeInfo.Gender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChannelMemberListAdapter extends BaseExpandableListAdapter {

    /**
     * Display order of the rows; group positions index straight into this list.
     */
    private List<ChannelUserInformation> memberList = new ArrayList<ChannelUserInformation>();

    /**
     * Uids already in memberList, so a member repeated in a later page is dropped and the first
     * copy kept.
     */
    private Set<Long> memberId = new HashSet<Long>();

    // Higher channel role first, null entries last
    private Comparator<ChannelUserInformation> roleComparator = new Comparator<ChannelUserInformation>() {

        @Override
        public int compare(ChannelUserInformation user1, ChannelUserInformation user2) {
            // Roles are looked up through ChannelModule at sort time, not read from the user
            // object, so the order reflects roles as they were at the last setMemberList call.
            int ret;
            if (user1 == null && user2 == null) {
                ret = 0;
            } else if (user1 == null) {
                ret = 1;
            } else if (user2 == null) {
                ret = -1;
            } else {
                ChannelRole role1 = ChannelModule.getChannelRoleByUid(user1.userInfo.uid);
                ChannelRole role2 = ChannelModule.getChannelRoleByUid(user2.userInfo.uid);
                // Larger role value sorts first: if user1 has value 2 and user2 has value 5, the
                // result is 3, so user1 goes after user2.
                ret = role2.getValue() - role1.getValue();
            }
            return ret;
        }
    };

    /**
     * A null list changes nothing and sends no refresh; startId 0 drops the old content, and any
     * other value appends to it.
     */
    public void setMemberList(long startId, List<ChannelUserInformation> list) {
        if (list == null) {
            return;
        }

        if (startId == 0) {
            memberId.clear();
            memberList.clear();
        }

        for (ChannelUserInformation user : list) {
            // Members with an empty nick are left out, and a uid seen earlier in this page or an
            // earlier one is skipped.
            if (!FP.empty(user.userInfo.nick) && !memberId.contains(user.userInfo.uid)) {
                memberId.add(user.userInfo.uid);
                memberList.add(user);
            }
        }

        // The whole list is re-sorted after each page, so new members are merged into role order
        // instead of being left at the end.
        sortMembers(memberList);

        notifyDataSetChanged();
    }

    public void clear() {
        memberId.clear();
        memberList.clear();

        notifyDataSetChanged();
    }

    /**
     * Defaults to true, which gives white names; the setter does not refresh, so a change shows
     * only when rows are next bound.
     */
    private boolean nightPartten = true;

    public void setNightPartten(boolean nightPartten) {
        this.nightPartten = nightPartten;
    }

    @Override
    public int getGroupCount() {
        return memberList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Members have no children, so the child methods return only placeholder values.
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return memberList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions; hasStableIds returns false, so they are not kept across data
        // changes.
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

    /**
     * Caches the row's subviews as the convertView's tag, so a recycled row skips findViewById.
     */
    private final class ViewHolder {
        public View content;
        public ImageView role;
        public TextView name;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {

        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_member_item, null);
            viewHolder = new ViewHolder();
            viewHolder.content = convertView.findViewById(R.id.content_layout);
            viewHolder.role = (ImageView) convertView.findViewById(R.id.role);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ChannelUserInformation userInformation = memberList.get(groupPosition);
        if (userInformation != null) {

            ChannelRole role = ChannelModule.getChannelRoleByUid(userInformation.userInfo.uid);
            int roleResid = 0;
            // Any gender other than MALE gets the female icon set.
            if (userInformation.userInfo.gender == Gender.MALE) {
                // Unknown, low and unlisted roles share the generic icon; TmpVip and Vip share one
                // icon, and so do Kefu and SA.
                switch (role) {
                case ChannelRoleUnknown:
                case ChannelRoleNulRole:
                case ChannelRoleVisitor:
                case ChannelRoleNormal:
                case ChannelRoleDeleted:
                default:
                    roleResid = R.drawable.male_g;
                    break;
                case ChannelRoleTmpVip:
                case ChannelRoleVip:
                    roleResid = R.drawable.male_vip;
                    break;
                case ChannelRoleMember:
                    roleResid = R.drawable.male_r;
                    break;
                case ChannelRoleCManager:
                    roleResid = R.drawable.male_ca2;
                    break;
                case ChannelRolePManager:
                    roleResid = R.drawable.male_ca;
                    break;
                case ChannelRoleManager:
                    roleResid = R.drawable.male_ma;
                    break;
                case ChannelRoleViceOwner:
                    roleResid = R.drawable.male_vp;
                    break;
                case ChannelRoleOWner:
                    roleResid = R.drawable.male_ow;
                    break;
                case ChannelRoleKefu:
                case ChannelRoleSA:
                    roleResid = R.drawable.male_m;
                    break;
                }
            } else {
                switch (role) {
                case ChannelRoleUnknown:
                case ChannelRoleNulRole:
                case ChannelRoleVisitor:
                case ChannelRoleNormal:
                case ChannelRoleDeleted:
                default:
                    roleResid = R.drawable.female_g;
                    break;
                case ChannelRoleTmpVip:
                case ChannelRoleVip:
                    roleResid = R.drawable.female_vip;
                    break;
                case ChannelRoleMember:
                    roleResid = R.drawable.female_r;
                    break;
                case ChannelRoleCManager:
                    roleResid = R.drawable.female_ca2;
                    break;
                case ChannelRolePManager:
                    roleResid = R.drawable.female_ca;
                    break;
                case ChannelRoleManager:
                    roleResid = R.drawable.female_ma;
                    break;
                case ChannelRoleViceOwner:
                    roleResid = R.drawable.female_vp;
                    break;
                case ChannelRoleOWner:
                    roleResid = R.drawable.female_ow;
                    break;
                case ChannelRoleKefu:
                case ChannelRoleSA:
                    roleResid = R.drawable.female_m;
                    break;
                }
            }

            viewHolder.role.setImageResource(roleResid);

            viewHolder.name.setText(userInformation.userInfo.nick);

            // The base colour follows the night setting; a VIP grade above zero then overrides it
            // to red in either mode.
            if (nightPartten) {
                viewHolder.name.setTextColor(parent.getResources().getColor(R.color.white));
            } else {
                viewHolder.name.setTextColor(parent.getResources().getColor(R.color.black));
            }

            if (ChannelModel.userVipGrade(userInformation.userInfo.uid) > 0) {
                viewHolder.name.setTextColor(parent.getResources().getColor(R.color.text_red));
            }

            // A new listener is set on each bind because a recycled row must open the dialog for
            // the member it now shows.
            viewHolder.content.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (YY.login(parent.getContext())) {
                        // This cast assumes the list's context is an Activity.
                        FragmentManager fragmentManager = ((Activity) parent.getContext())
                                .getFragmentManager();
                        // The shared dialog is pointed at this member's uid and nick before it is
                        // shown under the tag "UserInfo".
                        UserInfoDialog.getInstance()
                                .setUid(userInformation.userInfo.uid, userInformation.userInfo.nick)
                                .show(fragmentManager, "UserInfo");
                    }
                }
            });

        }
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
     * Lists of zero or one entries are not sorted. A comparator exception is logged instead of
     * thrown, so setMemberList still refreshes the list.
     */
    private void sortMembers(List<ChannelUserInformation> memberList) {
        if (null != memberList && memberList.size() > 1) {
            try {
                Collections.sort(memberList, roleComparator);
            } catch (Exception e) {
                L.error(this, "memberList compare error!", e);
            }
        }
    }
}
