/*
 * Shows the number, name, notice and intro of an IM group, or of one folder in it, in a shared
 * dialog fragment. setId must be called before showing. onInit fills in placeholders and starts
 * the queries. The replies arrive as events handled by the two annotated methods, which keep only
 * entries matching the stored ids. When groupId equals folderId the dialog shows the group itself,
 * and otherwise it shows the folder.
 */
package com.duowan.pad.liveroom;

import android.os.Bundle;
import android.util.Pair;
import android.widget.TextView;

import com.duowan.ark.util.FP;
import com.duowan.pad.Im.ImAvatar;
import com.duowan.pad.R;
import com.duowan.pad.ui.YDialogFragment;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.view.YView;
import com.duowan.sdk.def.E_Event_Biz;
import com.yy.sdk.ImModel;
import com.yy.sdk.TypeInfo.GFolderFullProps;
import com.yy.sdk.TypeInfo.GroupFullProps;

import java.util.List;

@IAFragment(R.layout.dialog_group_info)
public class GroupInfoDialog extends YDialogFragment {

    private static GroupInfoDialog mInstance;

    public static GroupInfoDialog getInstance() {
        if (null == mInstance) {
            mInstance = new GroupInfoDialog();
        }
        return mInstance;
    }

    /**
     * Returns this for chaining. onInit and both event handlers read these values, so set them
     * before the dialog is shown.
     */
    public GroupInfoDialog setId(long groupId, long folderId, String name) {
        this.groupId = groupId;
        this.folderId = folderId;
        this.name = name;
        return this;
    }

    private long groupId = 0;
    private long folderId = 0L;
    private String name = null;

    private YView<ImAvatar> mAvatar;

    private YView<TextView> mGroupName;

    private YView<TextView> mGroupNumber;

    private YView<TextView> mGroupNoticeContent;

    private YView<TextView> mGroupIntroContent;

    private YView<TextView> mGroupNotice;

    private YView<TextView> mGroupIntro;

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the window's current width but sets its height to the inherited screenHeight on
        // every resume.
        getDialog().getWindow().setLayout(getDialog().getWindow().getAttributes().width, this.screenHeight);
    }

    @Override
    protected void onInit(Bundle savedInstanceState, boolean isFirst) {
        super.onInit(savedInstanceState, isFirst);

        getDialog().setCanceledOnTouchOutside(true);

        // The group is always queried, even in folder mode, because the group number and logo come
        // only from the group reply.
        ImModel.queryGroupFullProps(FP.toList(groupId));

        // Same id means the group itself, otherwise a sub folder of the group
        if (groupId == folderId) {
            mAvatar.get().setDefaultImAvatarResId(R.drawable.bg_default_group_portrait);
            mAvatar.get().showDefaultImAvatar(false, false);
            mGroupName.get().setText(name);
            mGroupNotice.get().setText(getString(R.string.group_notice));
            mGroupIntro.get().setText(getString(R.string.group_intro));
        } else {
            // The folder query is sent only in folder mode, and its reply fills in the name,
            // notice and intro.
            ImModel.queryGFolderFullProps(groupId, FP.toList(folderId));
            mAvatar.get().setDefaultImAvatarResId(R.drawable.bg_default_sub_group_portrait);
            mAvatar.get().showDefaultImAvatar(false, true);
            mAvatar.get().setBackgroundResource(R.drawable.white_circle);
            mGroupName.get().setText(name);
            mGroupNotice.get().setText(getString(R.string.folder_notice));
            mGroupIntro.get().setText(getString(R.string.folder_intro));
        }
    }

    @IAEvent(E_Event_Biz.E_IM_GetGroupSuccessful)
    public void updateGroupInfo(Integer evt, Object[] args) {
        // Unchecked cast of the event payload. Entries for other groups are skipped, so replies to
        // other queries do not change this dialog.
        List<GroupFullProps> groupInfoList = (List<GroupFullProps>) args[0];
        for (GroupFullProps groupInfo : groupInfoList) {
            if (groupInfo.groupId == groupId) {
                mGroupNumber.get().setText(getString(R.string.group_number, groupInfo.aliasId));
                // In folder mode only the number and logo come from the group, and the logo call
                // gets the same true/false flag that onInit used for this mode.
                if (groupId == folderId) {
                    mAvatar.get().setAvatarUrl(groupInfo.logoUrl, false, false);
                    mGroupName.get().setText(groupInfo.groupName);
                    mGroupNoticeContent.get().setText(groupInfo.groupBulletin);
                    mGroupIntroContent.get().setText(groupInfo.groupDesc);
                } else {
                    mAvatar.get().setAvatarUrl(groupInfo.logoUrl, false, true);
                }
            }
        }
    }

    @IAEvent(E_Event_Biz.E_IM_GetFolderSuccessful)
    public void updateGFolderInfo(Integer evt, Object[] args) {
        // Unchecked cast of the payload; only each entry's folderId is matched, and the pair's
        // first value is not checked.
        Pair<Long, List<GFolderFullProps>> pair = (Pair<Long, List<GFolderFullProps>>) args[0];
        for (GFolderFullProps gFolderInfo : pair.second) {
            if (gFolderInfo.folderId == folderId) {
                mGroupName.get().setText(gFolderInfo.folderName);
                mGroupNoticeContent.get().setText(gFolderInfo.folderBulletin);
                mGroupIntroContent.get().setText(gFolderInfo.folderDesc);
            }
        }
    }
}
