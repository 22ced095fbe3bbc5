/*
 * Backs a two-level contact list. Each group row is a ContactMap key, a BuddyGroup paired with an
 * online count, and its children are a list of BuddyInfo entries. A Forum entry in that list can
 * expand in place to show its folder of sub-forums. Group positions read the map from its last
 * entry backwards, and child positions are flat indexes over each list with expanded folders
 * spliced in, so getChildrenCount, getChild and the stored selection must all follow the same
 * walk. The selection is kept as a (group, child) position pair and is turned into an ImContact on
 * demand. Tapping a top-level forum toggles its expansion instead of selecting it, and that shifts
 * a selection stored below it.
 */
package com.duowan.pad.Im;

import android.content.res.Resources;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.pad.LiveShowApp;
import com.duowan.pad.R;
import com.duowan.sdk.im.ImModule;
import com.duowan.sdk.im.helper.ImStore;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.List;

public class ImListAdapter extends BaseExpandableListAdapter {
    /**
     * Selected row as a group position and a flat child position; -1 in either field means nothing
     * is selected.
     */
    private int selectedGroupID = -1;
    private int selectedChildID = -1;
    /**
     * Map index size-1-p holds group p, so the last entry is shown first; a key's Integer is the
     * online count, and a negative value hides the header count.
     */
    private ImStore.ContactMap<Pair<TypeInfo.BuddyGroup, Integer>, List<TypeInfo.BuddyInfo>> contactMap =
            new ImStore.ContactMap<Pair<TypeInfo.BuddyGroup, Integer>, List<TypeInfo.BuddyInfo>>();

    public ImListAdapter() { }

    /**
     * Null or empty maps are ignored, so the list keeps its last content. Expand flags are copied
     * from the current map before the swap, so open forums stay open after a refresh.
     */
    public void updateContactItems(ImStore.ContactMap<Pair<TypeInfo.BuddyGroup, Integer>, List<TypeInfo.BuddyInfo>> tempContactMap) {
        if (tempContactMap != null && tempContactMap.size() > 0) {
            recordExpand(tempContactMap);
            // The clear must come after recordExpand, which still reads the old flags.
            contactMap.clear();
            contactMap = tempContactMap;
            notifyDataSetChanged();
        }
    }

    /**
     * Copies the expand flag from each Forum in the old map's last entry (group position 0) to the
     * Forum in the new map's last entry that has the same groupId and folderId. Forums without a
     * match keep their own flag. Other groups and the Forums inside folders are not examined.
     */
    private void recordExpand(ImStore.ContactMap tempContactMap) {
        List<TypeInfo.BuddyInfo> tempGroupList = (List<TypeInfo.BuddyInfo>) tempContactMap.valueAt(tempContactMap.size() - 1);
        List<TypeInfo.BuddyInfo> groupList = contactMap.valueAt(contactMap.size() - 1);
        for (TypeInfo.BuddyInfo tempBuddyInfo : tempGroupList) {
            if (tempBuddyInfo instanceof ImStore.Forum) {
                ImStore.Forum tempForum = (ImStore.Forum) tempBuddyInfo;
                for (TypeInfo.BuddyInfo buddyInfo : groupList) {
                    if (buddyInfo instanceof ImStore.Forum) {
                        ImStore.Forum forum = (ImStore.Forum) buddyInfo;
                        if (forum.groupId == tempForum.groupId && forum.folderId == tempForum.folderId) {
                            tempForum.expand = forum.expand;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the flat position to its entry first. A position past the end yields null and
     * leaves both the selection and the expansion untouched.
     */
    public ImModule.ImContact setItemSelected(int groupID, int childID) {
        TypeInfo.BuddyInfo childData = (TypeInfo.BuddyInfo) this.getChild(groupID, childID);
        return  childData == null ? null : setItemSelected(groupID, childID, childData);
    }

    /**
     * Builds the contact from the stored positions on each call rather than caching it, so it
     * reflects the current lists. A Forum maps to a Group contact and any other entry maps to a
     * Buddy contact by uid.
     */
    public ImModule.ImContact getItemSelected() {
        if (selectedGroupID == -1 || selectedChildID == -1) {
            return null;
        }
        TypeInfo.BuddyInfo childData = (TypeInfo.BuddyInfo) this.getChild(selectedGroupID, selectedChildID);
        if (childData == null) {
            return null;
        }

        if (childData instanceof ImStore.Forum) {
            ImStore.Forum groupChildData = (ImStore.Forum) childData;
            // The sub-id falls back to the group id for a top-level forum: groupId 100 with
            // folderId 0 gives 100, and folderId 7 gives 7.
            long subID = groupChildData.folderId == 0 ? groupChildData.groupId : groupChildData.folderId;
            return new ImModule.ImContact(ImModule.ImContactType.Group, 0, groupChildData.groupId, subID);
        } else {
            return new ImModule.ImContact(ImModule.ImContactType.Buddy, childData.userInfo.baseInfo.uid, 0, 0);
        }
    }

    /**
     * A top-level forum (folderId 0) acts as a folder toggle and never becomes the selection; any
     * other row is selected through updateSelected.
     */
    private ImModule.ImContact setItemSelected(int groupID, int childID, TypeInfo.BuddyInfo childData) {
        if (childData instanceof ImStore.Forum && ((ImStore.Forum) childData).folderId == 0) {
            ImStore.Forum groupChildData = (ImStore.Forum) childData;
            // If the selected contact carries this forum's groupId, the selection is dropped
            // instead of being shifted.
            if (getItemSelected() != null && getItemSelected().groupId == groupChildData.groupId) {//群组伸缩
                selectedGroupID = -1;
                selectedChildID = -1;
            } else if (selectedGroupID == groupID && selectedChildID > childID) {
                if (groupChildData.expand) {
                    selectedChildID -= groupChildData.folder.size();
                } else {
                    selectedChildID += groupChildData.folder.size();
                }
            }
            // The flag is flipped only after the shift, which reads the state from before the
            // toggle.
            groupChildData.expand = !groupChildData.expand;
            notifyDataSetChanged();
        } else {
            updateSelected(groupID, childID);
        }
        return getItemSelected();
    }

    public void resetSelectedItem() {
        selectedGroupID = -1;
        selectedChildID = -1;
        notifyDataSetChanged();
    }

    /**
     * Refills the map with three empty placeholder groups named from string resources. The first
     * gets an online count of -1, so its header shows no count; the other two show 0/0.
     */
    public void clear() {
        contactMap.clear();
        selectedChildID = -1;
        selectedGroupID = -1;
        initContactData(LiveShowApp.gContext.getString(R.string.im_my_group), -1);
        initContactData(LiveShowApp.gContext.getString(R.string.im_my_buddy_list), 0);
        initContactData(LiveShowApp.gContext.getString(R.string.im_black_list), 0);
        notifyDataSetChanged();
    }

    /**
     * Every placeholder has groupId 0 and an empty list that later updates can fill.
     */
    private void initContactData(String name, int online) {
        TypeInfo.BuddyGroup buddyGroup = new TypeInfo.BuddyGroup();
        buddyGroup.groupName = name;
        buddyGroup.groupId = 0;
        contactMap.put(new Pair<TypeInfo.BuddyGroup, Integer>(buddyGroup, online), new ArrayList<TypeInfo.BuddyInfo>());
    }

    /**
     * Any position whose child is not a Forum counts as a buddy. This includes a position with no
     * child at all, because null fails instanceof.
     */
    public boolean isBuddy(long packedPosition) {
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
        TypeInfo.BuddyInfo childData = (TypeInfo.BuddyInfo) this.getChild(groupPosition, childPosition);
        return !(childData instanceof ImStore.Forum);
    }

    /**
     * Checks again for a null group, a null child and userInfo, because isBuddy alone lets a
     * missing child through. It only asks ImModule to remove the buddy; the local list and the
     * selection are not changed here.
     */
    public void removeBuddy(long packedPosition) {
        if (isBuddy(packedPosition)) {
            int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
            int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

            Pair<TypeInfo.BuddyGroup, Integer> groupData = this.getGroup(groupPosition);
            TypeInfo.BuddyInfo childData = (TypeInfo.BuddyInfo) this.getChild(groupPosition, childPosition);

            boolean buddyLegal = groupData != null && childData != null &&
                    !(childData instanceof ImStore.Forum) && childData.userInfo != null;

            if (buddyLegal) {
                // The group id is narrowed to int for this call.
                ImModule.removeBuddy((int) groupData.first.groupId, childData.userInfo.baseInfo.uid);
            }
        }
    }

    /**
     * Redraws only when the selection actually changes.
     */
    private void updateSelected(int groupID, int childID) {
        if(selectedGroupID != groupID || selectedChildID != childID) {
            selectedGroupID = groupID;
            selectedChildID = childID;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getGroupCount() {
        return contactMap.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<TypeInfo.BuddyInfo> contactList = contactMap.valueAt(contactMap.size() - groupPosition - 1);
        int count = contactList.size();
        for (TypeInfo.BuddyInfo buddyInfo : contactList) {
            if (buddyInfo instanceof ImStore.Forum) {
                ImStore.Forum forum = (ImStore.Forum) buddyInfo;
                if (forum.expand) {
                    count += forum.folder.size();
                }
            }
        }
        return count;
    }

    @Override
    public Pair<TypeInfo.BuddyGroup, Integer> getGroup(int groupPosition) {
        // Reverse index: with 3 groups, position 0 reads index 2.
        return contactMap.keyAt(contactMap.size() - groupPosition - 1);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<TypeInfo.BuddyInfo> contactList = contactMap.valueAt(contactMap.size() - groupPosition - 1);
        int index = 0;
        for (int i = 0; i < contactList.size(); i += 1) {
            TypeInfo.BuddyInfo data = contactList.get(i);
            // The index advances before the Forum check, so the folder entries are numbered from
            // the forum's position plus one.
            if (index++ == childPosition) {
                return data;
            }
            if (data instanceof ImStore.Forum) {
                ImStore.Forum forum = (ImStore.Forum) data;
                if (forum.expand) {
                    for (int j = 0; j < forum.folder.size(); j += 1) {
                        ImStore.Forum data1 = forum.folder.get(j);
                        if (index++ == childPosition) {
                            return data1;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * All ids are 0 and hasStableIds is false, so the list identifies rows only by position.
     */
    @Override
    public long getGroupId(int groupPosition) {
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

    /**
     * A recycled header keeps its holder in the view tag, so findViewById runs only when a new
     * view is inflated.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            groupViewHolder = new GroupViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.im_group, null);
            groupViewHolder.groupName = (TextView) convertView.findViewById(R.id.group_name);
            groupViewHolder.groupCount = (TextView) convertView.findViewById(R.id.group_count);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        Pair<TypeInfo.BuddyGroup, Integer> groupInfo = getGroup(groupPosition);
        groupViewHolder.groupName.setText(groupInfo.first.groupName);
        // The count text is online/total, where total is the raw list length without expanded
        // folders. Example: online 3 with 10 entries shows 3/10. A negative online count leaves
        // the text empty.
        String count = "";
        int online = groupInfo.second;
        if (online >= 0) {
            count = online + "" + "/" + contactMap.valueAt(contactMap.size() - groupPosition - 1).size();
        }
        groupViewHolder.groupCount.setText(count);
        return convertView;
    }

    /**
     * One inflated row serves both kinds of entry: Forum rows show groupName and hide buddyLayout,
     * and buddy rows do the reverse. Each branch resets the size, portrait and colours, because a
     * recycled row still carries the previous row's settings.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Resources resource = parent.getResources();
        ChildViewHolder childViewHolder;
        if (convertView == null) {
            childViewHolder = new ChildViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.im_child, null);
            childViewHolder.childSelector = (LinearLayout) convertView.findViewById(R.id.child_selector);
            childViewHolder.groupName = (TextView) convertView.findViewById(R.id.group_name);
            childViewHolder.buddyLayout = (RelativeLayout) convertView.findViewById(R.id.buddy_layout);
            childViewHolder.buddyPortrait = (ImAvatar) convertView.findViewById(R.id.buddy_portrait);
            childViewHolder.buddyName = (TextView) convertView.findViewById(R.id.buddy_name);
            childViewHolder.buddyOnline = (TextView) convertView.findViewById(R.id.buddy_online);
            childViewHolder.buddySignature = (TextView) convertView.findViewById(R.id.buddy_signature);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        TypeInfo.BuddyInfo childData = (TypeInfo.BuddyInfo) this.getChild(groupPosition, childPosition);
        if(childData instanceof ImStore.Forum) {
            childViewHolder.groupName.setVisibility(View.VISIBLE);
            childViewHolder.buddyLayout.setVisibility(View.GONE);

            ImStore.Forum groupChildData = (ImStore.Forum) childData;
            childViewHolder.groupName.setText(groupChildData.name);
            // A non-zero folderId marks a sub-forum, drawn with smaller text and a smaller,
            // indented portrait than a top-level forum.
            if (groupChildData.folderId != 0) {
                childViewHolder.buddyPortrait.setDefaultImAvatarResId(R.drawable.bg_default_sub_group_portrait);
                childViewHolder.buddyPortrait.setAvatarUrl(groupChildData.portraitUrl, false, true);
                childViewHolder.groupName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        resource.getDimension(R.dimen.ndp_16));
                setPortraitSize(childViewHolder.buddyPortrait, resource, true);
            } else {
                childViewHolder.buddyPortrait.setDefaultImAvatarResId(R.drawable.bg_default_group_portrait);
                childViewHolder.buddyPortrait.setAvatarUrl(groupChildData.portraitUrl, false, false);
                childViewHolder.groupName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        resource.getDimension(R.dimen.ndp_18));
                setPortraitSize(childViewHolder.buddyPortrait, resource, false);
            }
        } else {
            // Buddy rows read userInfo and baseInfo without a null check, so every non-Forum entry
            // must carry both.
            childViewHolder.groupName.setVisibility(View.GONE);
            childViewHolder.buddyLayout.setVisibility(View.VISIBLE);

            childViewHolder.buddyName.setTextColor(resource.getColor(R.color.black));
            childViewHolder.buddyName.setText(childData.userInfo.baseInfo.nick);
            childViewHolder.buddySignature.setText(childData.userInfo.signature);
            childViewHolder.buddyPortrait.setDefaultImAvatarResId(R.drawable.background_default_portrait);
            getOnLineStateView(childViewHolder, resource, childData);
            setPortraitSize(childViewHolder.buddyPortrait, resource, false);
        }

        // The highlight compares the stored flat position, which stays on the right row only
        // because setItemSelected shifts it when a forum above it is toggled.
        if(selectedGroupID == groupPosition && selectedChildID == childPosition) {
            childViewHolder.childSelector.setBackgroundColor(resource.getColor(R.color.YTabWidget_item_bg));
            childViewHolder.buddyName.setTextColor(resource.getColor(R.color.white));
            childViewHolder.buddySignature.setTextColor(resource.getColor(R.color.white));
            childViewHolder.buddyOnline.setTextColor(resource.getColor(R.color.white));
            childViewHolder.groupName.setTextColor(resource.getColor(R.color.white));
        } else {
            childViewHolder.childSelector.setBackgroundColor(resource.getColor(R.color.white));
            childViewHolder.buddyName.setTextColor(resource.getColor(R.color.black));
            childViewHolder.buddySignature.setTextColor(resource.getColor(R.color.im_buddy_info));
            childViewHolder.buddyOnline.setTextColor(resource.getColor(R.color.im_buddy_info));
            childViewHolder.groupName.setTextColor(resource.getColor(R.color.black));
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Sets both the status text and the portrait. The third setAvatar argument is true only for
     * the hidden and offline states, which also share the offline text. Any unlisted status falls
     * back to the leave text.
     */
    private void getOnLineStateView(ChildViewHolder childViewHolder, Resources resource, TypeInfo.BuddyInfo buddyInfo) {
        String onLineState;
        switch (buddyInfo.status.status) {
            case OnlineStatusOnline:
                onLineState = resource.getString(R.string.im_online);
                childViewHolder.buddyPortrait.setAvatar(buddyInfo.portrait.valueID, buddyInfo.portrait.portraitUrl, false, true);
                break;
            case OnLineStatusHide:
                onLineState = resource.getString(R.string.im_offline);
                childViewHolder.buddyPortrait.setAvatar(buddyInfo.portrait.valueID, buddyInfo.portrait.portraitUrl, true, true);
                break;
            case OnLineStatusOffline:
                onLineState = resource.getString(R.string.im_offline);
                childViewHolder.buddyPortrait.setAvatar(buddyInfo.portrait.valueID, buddyInfo.portrait.portraitUrl, true, true);
                break;
            case OnLineStatusBusy:
                onLineState = resource.getString(R.string.im_busy);
                childViewHolder.buddyPortrait.setAvatar(buddyInfo.portrait.valueID, buddyInfo.portrait.portraitUrl, false, true);
                break;
            case OnLineStatusLeave:
                onLineState = resource.getString(R.string.im_leave);
                childViewHolder.buddyPortrait.setAvatar(buddyInfo.portrait.valueID, buddyInfo.portrait.portraitUrl, false, true);
                break;
            case OnLineStatusGaming:
                onLineState = resource.getString(R.string.im_gaming);
                childViewHolder.buddyPortrait.setAvatar(buddyInfo.portrait.valueID, buddyInfo.portrait.portraitUrl, false, true);
                break;
            default:
                onLineState = resource.getString(R.string.im_leave);
                childViewHolder.buddyPortrait.setAvatar(buddyInfo.portrait.valueID, buddyInfo.portrait.portraitUrl, false, true);
                break;
        }
        childViewHolder.buddyOnline.setText(onLineState);
    }

    /**
     * Casts to LinearLayout.LayoutParams, so the portrait's parent in the row layout must be a
     * LinearLayout. A small portrait uses the sub-group diameter and a wider left margin to indent
     * it under its forum; otherwise the normal diameter is used. The right margin is the same in
     * both cases.
     */
    private void setPortraitSize(ImAvatar avatar, Resources resource, boolean small) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) avatar.getLayoutParams();
        if (small) {
            lp.width = resource.getDimensionPixelSize(R.dimen.im_second_avater_ring_diameter);
            lp.height = resource.getDimensionPixelSize(R.dimen.im_second_avater_ring_diameter);
            lp.setMargins(resource.getDimensionPixelSize(R.dimen.ndp_31), 0, resource.getDimensionPixelSize(R.dimen.ndp_6), 0);
        } else {
            lp.width = resource.getDimensionPixelSize(R.dimen.im_avater_ring_diameter);
            lp.height = resource.getDimensionPixelSize(R.dimen.im_avater_ring_diameter);
            lp.setMargins(resource.getDimensionPixelSize(R.dimen.ndp_6), 0, resource.getDimensionPixelSize(R.dimen.ndp_6), 0);
        }
    }

    /**
     * Holds the header views found once per inflated header view.
     */
    private final class GroupViewHolder {
        public TextView groupName;
        public TextView groupCount;
    }

    /**
     * Holds the views of a child row; it keeps the fields of both row kinds, since one layout
     * serves forums and buddies.
     */
    private final class ChildViewHolder {
        public LinearLayout childSelector;
        public TextView groupName;
        public RelativeLayout buddyLayout;
        public ImAvatar buddyPortrait;
        public TextView buddyName;
        public TextView buddyOnline;
        public TextView buddySignature;
    }
}
