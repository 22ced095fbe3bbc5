/*
 * An expandable list view that creates its own ImListAdapter and keeps it in step with IM events
 * from ModuleCenter. New contact maps are passed to the adapter, a removed buddy clears the
 * selection if that buddy was selected, and group message display modes are stored through
 * NotificationUtil. Handlers are registered by name, on construction and again when attached to a
 * window, and removed when detached, so the string literals must match the public handler methods.
 */
package com.duowan.pad.Im;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import com.duowan.ark.module.ModuleCenter;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.dialog.view.ChooseGroupMsgMode;
import com.duowan.pad.ui.utils.NotificationUtil;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.im.ImModule;
import com.duowan.sdk.im.helper.ImStore;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.yy.sdk.TypeInfo;

public class ImListBrowser extends ExpandableListView {
    private ImListAdapter mImAdapter;

    public ImListBrowser(Context context) {
        super(context);
        init(context);
    }

    public ImListBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImListBrowser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor runs this. Image loading pauses during touch scrolling but not during
     * flings.
     */
    public void init(Context context) {
        mImAdapter = new ImListAdapter();
        setAdapter(mImAdapter);
        setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false));
        addEvent();
    }

    private void addEvent() {
        ModuleCenter.addEventTo(E_Event_Biz.E_IM_GetContact, this, "updateContact");
        ModuleCenter.addEventTo(E_Event_Biz.E_IM_RemoveBuddy, this, "removeBuddyData");
        ModuleCenter.addEventTo(E_Event_Biz.E_IM_GroupMsgDisplayMode, this, "updateGroupMsgDisplayMode");
    }

    private void removeEvent() {
        ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_GetContact, this, "updateContact");
        ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_RemoveBuddy, this, "removeBuddyData");
        ModuleCenter.removeEventFrom(E_Event_Biz.E_IM_GroupMsgDisplayMode, this, "updateGroupMsgDisplayMode");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addEvent();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Events are removed before the detach completes, so handlers stop reaching a list that
        // has left the window.
        removeEvent();
        super.onDetachedFromWindow();
    }

    /**
     * args[0] must be a ContactMap; the adapter ignores null or empty maps.
     */
    public void updateContact(Integer evt, Object[] args) {
        if (mImAdapter != null) {
            mImAdapter.updateContactItems((ImStore.ContactMap) args[0]);
        }
    }

    /**
     * args[0] is the removed uid as a Long. Only a selected Buddy with that uid sends the
     * CurrentContact signal and resets the selection; the contact list itself is not changed here.
     */
    public void removeBuddyData(Integer evt, Object[] args) {
        if (mImAdapter != null) {
            long uid = (Long) args[0];
            ImModule.ImContact selectedContact = getItemSelected();
            if (selectedContact != null && selectedContact.type == ImModule.ImContactType.Buddy
                    && selectedContact.uid == uid) {
                YY.send(YSignal.CurrentContact, true, null);
                mImAdapter.resetSelectedItem();
            }
        }
    }

    /**
     * args[0] is the group id and args[1] the new mode. Modes other than the three cases below
     * store nothing. UpdateInformBrowser is sent even when args is null.
     */
    public void updateGroupMsgDisplayMode(Integer evt, Object[] args) {
        if (args != null) {
            long groupId = (Long) args[0];
            TypeInfo.MsgNotifyMode msgNotifyMode = (TypeInfo.MsgNotifyMode) args[1];
            switch (msgNotifyMode) {
                case MsgNotifyModeNoDisplay:
                    NotificationUtil.setGroupMsgMode(getContext(), groupId, ChooseGroupMsgMode.MODE_SHIELD);
                    break;
                case MsgNotifyModeFlash:
                    NotificationUtil.setGroupMsgMode(getContext(), groupId, ChooseGroupMsgMode.MODE_REMIND);
                    break;
                case MsgNotifyModeNumTips:
                    NotificationUtil.setGroupMsgMode(getContext(), groupId, ChooseGroupMsgMode.MODE_NOT_REMIND);
                    break;
            }
        }
        YY.send(YSignal.UpdateInformBrowser);
    }

    /**
     * The null checks in these forwarding methods matter only before init has created the adapter.
     */
    public ImModule.ImContact setItemSelected(int groupID, int childID) {
        if (mImAdapter != null) {
            return mImAdapter.setItemSelected(groupID, childID);
        }
        return null;
    }

    public ImModule.ImContact getItemSelected() {
        if (mImAdapter != null) {
            return mImAdapter.getItemSelected();
        }
        return null;
    }

    public void clear() {
        if (mImAdapter != null) {
            mImAdapter.clear();
        }
    }

    public boolean isBuddy(long packedPosition) {
        return mImAdapter != null && mImAdapter.isBuddy(packedPosition);
    }

    public void removeBuddy(long packedPosition) {
        if (mImAdapter != null) {
            mImAdapter.removeBuddy(packedPosition);
        }
    }
}
