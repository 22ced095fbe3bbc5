/*
 * Keeps InformItem rows keyed by type, id and sid, with at most one helper row, always at index 0;
 * conversations are inserted at firstChat() so they never go above it. handleRecentItem reorders
 * rows to match the recent list and reuses existing objects, so counts, last messages and
 * selection survive. handleChatInformItem moves a conversation to the top and adds to its unread
 * count. Clearing or removing a row subtracts its count from Properties.imInform, floored at zero;
 * the adapter only subtracts from that badge, and the returned booleans tell whether a count grew.
 * nameOf reads names from ImModel and flags missing ones in mMissingInfo.
 */
package com.duowan.pad.Im;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.pad.R;
import com.duowan.pad.base.smile.ImageFilter;
import com.duowan.pad.base.smile.VoiceFilter;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.im.ImModule;
import com.yy.sdk.ImModel;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The message list: the notices helper row (friend and group requests) on top, then the recent
 * conversations with buddies and groups, each with its last message and its unread count. The
 * unread counts add up in Properties.imInform, the badge of the message tab.
 */
public class ImInformAdapter extends BaseAdapter {

    /**
     * The helper row always uses id 0 and sid 0.
     */
    public static final int TYPE_BUDDY = 0;
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_HELPER = 2;

    /**
     * informNum is the unread count. msgId is the last message's id and is used to drop a repeated
     * delivery. Buddy rows keep sid 0.
     */
    public static class InformItem {
        public int type;
        public long id;
        public long sid;
        public int informNum;
        public String text;
        public long msgId;
        public long time;

        /**
         * Every caller passes sid 0 for buddies, so that find(TYPE_BUDDY, uid, 0) matches them.
         */
        InformItem(int type, long id, long sid) {
            this.type = type;
            this.id = id;
            this.sid = sid;
        }

        boolean is(int type, long id, long sid) {
            return this.type == type && this.id == id && this.sid == sid;
        }
    }

    private final Context mContext;
    private final List<InformItem> mItems = new ArrayList<InformItem>();
    /**
     * Compared by identity in getView; set to null when its row is removed.
     */
    private InformItem mSelected;
    /**
     * Set by nameOf while rows are drawn and reset by each notifyDataSetChanged.
     */
    private boolean mMissingInfo;

    /**
     * The adapter attaches itself to the list view.
     */
    public ImInformAdapter(ListView browser) {
        mContext = browser.getContext();
        browser.setAdapter(this);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public InformItem getItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever rows move.
        return position;
    }

    /**
     * Linear scan that returns the first row with the same type, id and sid.
     */
    private InformItem find(int type, long id, long sid) {
        for (InformItem item : mItems) {
            if (item.is(type, id, sid)) {
                return item;
            }
        }
        return null;
    }

    private InformItem helper() {
        return find(TYPE_HELPER, 0, 0);
    }

    /** Where conversations start: after the helper row, if there is one. */
    private int firstChat() {
        // This holds only because the helper row, when present, is always at index 0.
        return helper() == null ? 0 : 1;
    }

    /**
     * The badge is floored at zero: a badge of 3 minus 5 gives 0. A num of zero or less leaves the
     * badge untouched.
     */
    private void subtractInform(int num) {
        if (num > 0) {
            Properties.imInform.set(Math.max(0, Properties.imInform.get() - num));
        }
    }

    /**
     * Lays the conversations out in the order of the recent list, keeping what each one had.
     */
    public void handleRecentItem(List<TypeInfo.RecentContactItem> recentList) {
        // Groups are keyed by (groupId, folderId) and buddies by (uid, 0). Known rows are reused
        // as they are; new rows start with no unread count.
        List<InformItem> items = new ArrayList<InformItem>();
        InformItem helper = helper();
        if (helper != null) {
            items.add(helper);
        }
        if (recentList != null) {
            for (TypeInfo.RecentContactItem recent : recentList) {
                boolean isGroup = recent.contactType == TypeInfo.RecentContactItemType.ContactTypeFolder;
                int type = isGroup ? TYPE_GROUP : TYPE_BUDDY;
                long id = isGroup ? recent.groupId : recent.uid;
                long sid = isGroup ? recent.folderId : 0;
                InformItem item = find(type, id, sid);
                items.add(item != null ? item : new InformItem(type, id, sid));
            }
        }
        // conversations that came with messages and are not in the recent list yet stay
        for (InformItem item : mItems) {
            // contains compares by identity, since InformItem does not override equals. Rows not
            // reused above go to the end in their old relative order.
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        // The same list object is refilled rather than replaced.
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * A message of a conversation: it goes to the top with it, and adds num to its unread count.
     * True when the count grew.
     */
    public boolean handleChatInformItem(boolean isGroup, long id, long sid, int num, String text, long msgId, long time) {
        int type = isGroup ? TYPE_GROUP : TYPE_BUDDY;
        InformItem item = find(type, id, sid);
        // A repeat is the same nonzero msgId as the row's last message. If msgId 77 arrives twice
        // with num 1, the first call adds 1; the second still moves the row and updates its text,
        // but the count stays and it returns false. A msgId of 0 is never treated as a repeat.
        boolean repeated = item != null && item.msgId == msgId && msgId != 0;
        if (item == null) {
            item = new InformItem(type, id, isGroup ? sid : 0);
        } else {
            // Removing the row first and then inserting it at firstChat() moves it to the top.
            // This also works when it was already there.
            mItems.remove(item);
        }
        // firstChat() is taken after the removal, which is correct here because a chat row is
        // never the helper.
        mItems.add(firstChat(), item);
        item.text = text;
        item.msgId = msgId;
        item.time = time;
        boolean grew = num > 0 && !repeated;
        if (grew) {
            item.informNum += num;
        }
        notifyDataSetChanged();
        return grew;
    }

    public int getInformNum(int type, long id, long sid) {
        InformItem item = find(type, id, sid);
        return item == null ? 0 : item.informNum;
    }

    /**
     * The count is subtracted from the badge before it is zeroed. When the count is already 0 this
     * does nothing and does not refresh.
     */
    public void clearInformNum(int type, long id, long sid) {
        InformItem item = find(type, id, sid);
        if (item != null && item.informNum > 0) {
            subtractInform(item.informNum);
            item.informNum = 0;
            notifyDataSetChanged();
        }
    }

    public void clearChatInformItem(int position) {
        InformItem item = getItem(position);
        // The helper row's count is not cleared through this path.
        if (item != null && item.type != TYPE_HELPER) {
            clearInformNum(item.type, item.id, item.sid);
        }
    }

    public boolean isHelper(int position) {
        InformItem item = getItem(position);
        return item != null && item.type == TYPE_HELPER;
    }

    public int getInformHelperItemNum() {
        InformItem helper = helper();
        return helper == null ? 0 : helper.informNum;
    }

    /**
     * Shows the helper row with num unread notices; true when the number changed.
     */
    public boolean setInformHelperItemNum(int num) {
        InformItem helper = helper();
        if (helper == null) {
            // The row is created only for a positive num; once it exists, it stays even when num
            // falls to 0.
            if (num <= 0) {
                return false;
            }
            helper = new InformItem(TYPE_HELPER, 0, 0);
            mItems.add(0, helper);
        }
        boolean changed = helper.informNum != num;
        helper.informNum = num;
        notifyDataSetChanged();
        return changed;
    }

    /**
     * The stored notices, num of them unread, shown as the helper row; true when there are unread
     * ones.
     */
    public boolean putDbItemToInformHelper(int num) {
        // The helper row is shown when there are unread notices or stored apply records. The
        // database is queried only when num is 0 or less, e.g. num 0 with 2 stored records gives a
        // row with no count and returns false.
        if (num <= 0 && ImSqLite.queryApplyDataCount(mContext) <= 0) {
            return false;
        }
        InformItem helper = helper();
        if (helper == null) {
            helper = new InformItem(TYPE_HELPER, 0, 0);
            mItems.add(0, helper);
        }
        // A negative num is shown as 0.
        helper.informNum = Math.max(num, 0);
        notifyDataSetChanged();
        return num > 0;
    }

    public void removeInformHelper() {
        InformItem helper = helper();
        if (helper != null) {
            // Unlike removeItem, this does not subtract the helper's count from the badge.
            mItems.remove(helper);
            if (mSelected == helper) {
                mSelected = null;
            }
            notifyDataSetChanged();
        }
    }

    public void removeItem(int position) {
        InformItem item = getItem(position);
        if (item != null) {
            // The row's unread count is taken off the badge before the row goes.
            subtractInform(item.informNum);
            mItems.remove(item);
            if (mSelected == item) {
                mSelected = null;
            }
            notifyDataSetChanged();
        }
    }

    public void removeBuddy(long uid) {
        InformItem item = find(TYPE_BUDDY, uid, 0);
        if (item != null) {
            // Goes through removeItem, so the badge is reduced too.
            removeItem(mItems.indexOf(item));
        }
    }

    /**
     * True when a row was shown without its buddy or group info, which may have come since.
     */
    public boolean needUpdate() {
        return mMissingInfo;
    }

    /**
     * Marks the row and returns the contact to open: the helper with zeros, a group with its id
     * and sid, a buddy with its id. Null for a position outside the list.
     */
    public ImModule.ImContact setItemSelected(int position) {
        InformItem item = getItem(position);
        if (item == null) {
            return null;
        }
        mSelected = item;
        notifyDataSetChanged();
        switch (item.type) {
            case TYPE_HELPER:
                return new ImModule.ImContact(ImModule.ImContactType.Helper, 0, 0, 0);
            case TYPE_GROUP:
                return new ImModule.ImContact(ImModule.ImContactType.Group, 0, item.id, item.sid);
            default:
                return new ImModule.ImContact(ImModule.ImContactType.Buddy, item.id, 0, 0);
        }
    }

    public void setItemSelected(ImModule.ImContact contact) {
        if (contact == null) {
            return;
        }
        InformItem item;
        // Any contact type other than Group or Buddy selects the helper row. If no row matches,
        // the selection stays as it was.
        if (contact.type == ImModule.ImContactType.Group) {
            item = find(TYPE_GROUP, contact.groupId, contact.folderId);
        } else if (contact.type == ImModule.ImContactType.Buddy) {
            item = find(TYPE_BUDDY, contact.uid, 0);
        } else {
            item = helper();
        }
        if (item != null) {
            mSelected = item;
            notifyDataSetChanged();
        }
    }

    public void reSetSelected() {
        mSelected = null;
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        mSelected = null;
        notifyDataSetChanged();
    }

    private String nameOf(InformItem item) {
        String name = null;
        if (item.type == TYPE_HELPER) {
            return mContext.getString(R.string.im_inform_helper);
        } else if (item.type == TYPE_GROUP) {
            // A group row whose sid is 0 or equal to its id shows the group's name; otherwise it
            // shows the name of the folder (id, sid).
            if (item.id == item.sid || item.sid == 0) {
                TypeInfo.GroupFullProps group = ImModel.getGroupInfo(item.id);
                name = group == null ? null : group.groupName;
            } else {
                TypeInfo.GFolderFullProps folder = ImModel.getGFolderInfo(item.id, item.sid);
                name = folder == null ? null : folder.folderName;
            }
        } else {
            TypeInfo.BuddyInfo buddy = ImModel.getBuddyInfo(item.id);
            if (buddy != null && buddy.userInfo != null && buddy.userInfo.baseInfo != null) {
                name = buddy.userInfo.baseInfo.nick;
            }
        }
        // With no name yet, the row shows the id as digits and needUpdate turns true.
        if (name == null) {
            mMissingInfo = true;
            name = String.valueOf(item.id);
        }
        return name;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reset before the redraw, so the flag reflects only rows drawn after this call.
        mMissingInfo = false;
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row must be one built below: child 0 is a column of name and last text, child
        // 1 is the count.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = mContext.getResources().getDimensionPixelSize(R.dimen.ndp_13);
            row.setPadding(pad, pad, pad, pad);
            LinearLayout texts = new LinearLayout(mContext);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(mContext);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            texts.addView(name);
            TextView text = new TextView(mContext);
            text.setSingleLine(true);
            texts.addView(text);
            // Width 0 with weight 1 lets the text column take whatever space the count leaves.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            TextView count = new TextView(mContext);
            count.setTextColor(0xffffffff);
            count.setBackgroundColor(0xffe53935);
            row.addView(count);
        }
        InformItem item = mItems.get(position);
        LinearLayout texts = (LinearLayout) row.getChildAt(0);
        ((TextView) texts.getChildAt(0)).setText(nameOf(item));
        // A null last message shows as empty; a voice message shows a fixed label.
        String text = item.text == null ? "" : item.text;
        if (VoiceFilter.isVoice(text)) {
            text = mContext.getString(R.string.im_voice_message);
        } else {
            text = ImageFilter.replaceWithCharacter(text, ImageFilter.PICTURE_NOTICE);
        }
        ((TextView) texts.getChildAt(1)).setText(text);
        TextView count = (TextView) row.getChildAt(1);
        // The count badge is hidden when there are no unread messages.
        count.setText(item.informNum > 0 ? String.valueOf(item.informNum) : "");
        count.setVisibility(item.informNum > 0 ? View.VISIBLE : View.GONE);
        // A color of 0 is transparent. It is set on every call because rows are recycled.
        row.setBackgroundColor(item == mSelected ? mContext.getResources().getColor(R.color.YTabWidget_item_bg) : 0);
        return row;
    }
}
