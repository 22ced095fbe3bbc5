/*
 * Lets the user pick how messages from one group notify them: flash, count only, or hidden.
 * setGroupInfo must be called first; it sets the title and reads the stored mode through
 * NotificationUtil to show the matching check icon. A click on a mode row sends the new mode to
 * ImGroupModule and switches the icons directly. A click on the back button returns the flipper to
 * the group list and refreshes it. After any handled click, UpdateInformBrowser is sent.
 */
package com.duowan.pad.dialog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.ui.utils.NotificationUtil;
import com.duowan.pad.ui.view.YView;
import com.duowan.sdk.im.ImGroupModule;
import com.yy.sdk.TypeInfo;

public class ChooseGroupMsgMode extends RelativeLayout implements android.view.View.OnClickListener{

    /**
     * These values match the stored modes 0, 1 and 2 that refreshView switches on.
     */
    public static int MODE_REMIND = 0;
    public static int MODE_NOT_REMIND = 1;
    public static int MODE_SHIELD = 2;

    private YView<ImageButton> mChooseModeBack;
    private YView<TextView> mTitle;
    private YView<RelativeLayout> mModeRemind;
    private YView<RelativeLayout> mModeNotRemind;
    private YView<RelativeLayout> mModeShield;
    private YView<ImageView> mRemind;
    private YView<ImageView> mNotRemind;
    private YView<ImageView> mShield;
    
    private LoginViewFlipper mLoginViewFlipper = null;
    /**
     * Set by setGroupInfo; the mode-row clicks and refreshView read its id.
     */
    private GroupSettingListView.BaseGroupInfo groupInfo;
    
    public ChooseGroupMsgMode(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public ChooseGroupMsgMode(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChooseGroupMsgMode(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_choose_group_mode, this,true);
        initView();
        initListener();
    }
    
    private void initView() {
        mChooseModeBack = new YView<ImageButton>(this, R.id.choose_mode_back);
        mTitle = new YView<TextView>(this,R.id.tv_group_remind_mode);
        mModeRemind = new YView<RelativeLayout>(this, R.id.rl_mode_remind);
        mModeNotRemind = new YView<RelativeLayout>(this,R.id.rl_mode_not_remind);
        mModeShield = new YView<RelativeLayout>(this, R.id.rl_mode_shield);
        mRemind = new YView<ImageView>(this, R.id.iv_remind);
        mNotRemind = new YView<ImageView>(this, R.id.iv_not_remind);
        mShield = new YView<ImageView>(this, R.id.iv_shield);
    }
    
    private void initListener() {
        mChooseModeBack.setOnClickListener(this);
        mModeRemind.setOnClickListener(this);
        mModeNotRemind.setOnClickListener(this);
        mModeShield.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves the back button and the three mode rows, which are told apart by
        // view id.
        switch (v.getId()) {
        case R.id.choose_mode_back:
            // Goes back with left-in and right-out animations, then asks the flipper to reload the
            // group list so it reflects any changed mode.
            mLoginViewFlipper.showView(R.anim.left_in, R.anim.right_out, LoginViewFlipper.GROUP_MODE_LIST);
            mLoginViewFlipper.updateGroupList();
            break;
        case R.id.rl_mode_remind: // 闪烁提示
            ImGroupModule.setGFolderMsgNotifyMode(groupInfo.id, TypeInfo.MsgNotifyMode.MsgNotifyModeFlash);
            mRemind.setVisibility(VISIBLE);
            mNotRemind.setVisibility(GONE);
            // The three icons act as a radio group: exactly one is set VISIBLE in each case.
            mShield.setVisibility(GONE);
            break;
        case R.id.rl_mode_not_remind:  // 只提示数量
            ImGroupModule.setGFolderMsgNotifyMode(groupInfo.id, TypeInfo.MsgNotifyMode.MsgNotifyModeNumTips);
            mRemind.setVisibility(GONE);
            mNotRemind.setVisibility(VISIBLE);
            mShield.setVisibility(GONE);
            break;
        case R.id.rl_mode_shield: // 不提醒
            ImGroupModule.setGFolderMsgNotifyMode(groupInfo.id,TypeInfo.MsgNotifyMode.MsgNotifyModeNoDisplay);
            mRemind.setVisibility(GONE);
            mNotRemind.setVisibility(GONE);
            mShield.setVisibility(VISIBLE);
            // Only the hide choice also sends UpdateImContact for the group.
            YY.send(YSignal.UpdateImContact, groupInfo.id);
            break;
        }
        
        // Sent after every click, the back button included.
        YY.send(YSignal.UpdateInformBrowser);
    }
    
    private void refreshView() {
        // Reads the stored mode rather than asking ImGroupModule; a value outside 0 to 2 leaves
        // the icons as they were.
        int mode = NotificationUtil.getGroupMsgMode(getContext(), groupInfo.id);
        switch (mode) {
        case 0:   //闪烁
            mRemind.setVisibility(VISIBLE);
            mNotRemind.setVisibility(GONE);
            mShield.setVisibility(GONE);
            break;
        case 1:  // 只提示数量
            mRemind.setVisibility(GONE);
            mNotRemind.setVisibility(VISIBLE);
            mShield.setVisibility(GONE);
            break;
        case 2:  //屏蔽
            mRemind.setVisibility(GONE);
            mNotRemind.setVisibility(GONE);
            mShield.setVisibility(VISIBLE);
            break;
        }
    }

    public void setParentView(LoginViewFlipper parent) {
        this.mLoginViewFlipper = parent;
    }

    public void setGroupInfo(GroupSettingListView.BaseGroupInfo groupInfo) {
        this.groupInfo = groupInfo;
        // The group name is filled into the title string before the icons are refreshed for this
        // group.
        mTitle.get().setText(getContext().getString(R.string.choose_group_msg_mode,groupInfo.groupName));
        refreshView();
    }

}
