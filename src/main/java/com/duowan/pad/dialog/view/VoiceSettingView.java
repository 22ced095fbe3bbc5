/*
 * Shows four switches for message notifications, sound and vibration for buddy messages and for
 * group messages, each with an image that is visible only while its stored preference is on.
 * Construction inflates the layout into this view, wraps the rows and images, registers this view
 * as the click listener and draws the current state. A row click flips its preference through
 * NotificationUtil and then redraws all four images from the stored values, so the on/off state is
 * read back each time rather than kept in fields. The back button asks the parent
 * LoginViewFlipper, given through setParentView, to show its message notification view.
 */
package com.duowan.pad.dialog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.duowan.pad.R;
import com.duowan.pad.ui.utils.NotificationUtil;
import com.duowan.pad.ui.view.YView;

public class VoiceSettingView extends RelativeLayout implements View.OnClickListener {

    /**
     * Clickable targets, the back button and the four preference rows; onClick tells them apart by
     * view id.
     */
    private YView<ImageButton> mVoiceSettingBack;
    private YView<RelativeLayout> mBuddyVoiceSetting;
    private YView<RelativeLayout> mBuddyVibrateSetting;
    private YView<RelativeLayout> mGroupVoiceSetting;
    private YView<RelativeLayout> mGroupVibrateSetting;

    /**
     * Indicator images, one per preference, shown or hidden by refreshView.
     */
    private YView<ImageView> mBuddyVoiceOpen;
    private YView<ImageView> mBuddyVibrateOpen;
    private YView<ImageView> mGroupVoiceOpen;
    private YView<ImageView> mGroupVibateOpen;

    /**
     * Null until setParentView runs; the back case in onClick dereferences it.
     */
    private LoginViewFlipper mLoginViewFlipper;

    public VoiceSettingView(Context context) {
        super(context);
        init(context);
    }

    public VoiceSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VoiceSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Attaching to this view (last argument true) makes the layout's children descendants of
        // this view, so the ids used in initViews resolve below it.
        LayoutInflater.from(context).inflate(R.layout.dialog_msg_voice_setting, this, true);
        initViews();
        initListeners();

        // Draws the images from the stored preferences so the first display matches them before
        // any click.
        refreshView();
    }

    private void initListeners() {
        mVoiceSettingBack.setOnClickListener(this);
        mBuddyVoiceSetting.setOnClickListener(this);
        mBuddyVibrateSetting.setOnClickListener(this);
        mGroupVoiceSetting.setOnClickListener(this);
        mGroupVibrateSetting.setOnClickListener(this);
    }

    /**
     * Must run after the inflate in init, because each wrapper is built from this view and a child
     * id of that layout.
     */
    private void initViews() {
        mVoiceSettingBack = new YView<ImageButton>(this, R.id.msg_setting_back);
        mBuddyVoiceSetting = new YView<RelativeLayout>(this, R.id.buddy_voice);
        mBuddyVibrateSetting = new YView<RelativeLayout>(this, R.id.buddy_vibrate);
        mGroupVoiceSetting = new YView<RelativeLayout>(this, R.id.group_voice);
        mGroupVibrateSetting = new YView<RelativeLayout>(this, R.id.group_vibrate);

        mBuddyVoiceOpen = new YView<ImageView>(this, R.id.iv_buddy_voice_open);
        mBuddyVibrateOpen = new YView<ImageView>(this, R.id.iv_buddy_vibrate_open);
        mGroupVoiceOpen = new YView<ImageView>(this, R.id.iv_group_voice_open);
        mGroupVibateOpen = new YView<ImageView>(this, R.id.iv_group_vibrate_open);
    }

    @Override
    public void onClick(View v) {
        // Each row case reads the current value and writes its opposite, e.g. buddy sound on
        // becomes off; the back case changes no preference.
        switch (v.getId()) {
        case R.id.msg_setting_back:
            // Slides the flipper to the message notification screen, entering from the left and
            // leaving to the right.
            mLoginViewFlipper.showView(R.anim.left_in, R.anim.right_out, LoginViewFlipper.MESSAGE_NOTIFICATION_VIEW);
            break;
        case R.id.buddy_voice:
            if (NotificationUtil.isNewBuddyMsgSoundNofifyOn(getContext()))
                NotificationUtil.setPreferenceNewBuddyMsgSoundNotify(getContext(), false);
            else
                NotificationUtil.setPreferenceNewBuddyMsgSoundNotify(getContext(), true);
            break;
        case R.id.buddy_vibrate:
            if (NotificationUtil.isNewBuddyMsgVibrateNotifyOn(getContext()))
                NotificationUtil.setPreferenceNewBuddyMsgVibrateNotify(getContext(), false);
            else
                NotificationUtil.setPreferenceNewBuddyMsgVibrateNotify(getContext(), true);
            break;
        case R.id.group_voice:
            if (NotificationUtil.isNewGroupMsgSoundNofifyOn(getContext()))
                NotificationUtil.setPreferenceNewGroupMsgSoundNotify(getContext(), false);
            else
                NotificationUtil.setPreferenceNewGroupMsgSoundNotify(getContext(), true);
            break;
        case R.id.group_vibrate:
            if (NotificationUtil.isNewGroupMsgVibrateNotifyOn(getContext()))
                NotificationUtil.setPreferenceNewGroupMsgVibrateNotify(getContext(), false);
            else
                NotificationUtil.setPreferenceNewGroupMsgVibrateNotify(getContext(), true);
            break;
        }

        // Runs after every click, including back, so the images match the stored values after any
        // change.
        refreshView();
    }

    /**
     * Each image is VISIBLE when its preference is on and GONE, taking no space, when it is off.
     */
    private void refreshView() {
        if (NotificationUtil.isNewBuddyMsgSoundNofifyOn(getContext()))
            mBuddyVoiceOpen.setVisibility(View.VISIBLE);
        else
            mBuddyVoiceOpen.setVisibility(View.GONE);

        if (NotificationUtil.isNewBuddyMsgVibrateNotifyOn(getContext()))
            mBuddyVibrateOpen.setVisibility(View.VISIBLE);
        else
            mBuddyVibrateOpen.setVisibility(View.GONE);

        if (NotificationUtil.isNewGroupMsgSoundNofifyOn(getContext()))
            mGroupVoiceOpen.setVisibility(View.VISIBLE);
        else
            mGroupVoiceOpen.setVisibility(View.GONE);

        if (NotificationUtil.isNewGroupMsgVibrateNotifyOn(getContext()))
            mGroupVibateOpen.setVisibility(View.VISIBLE);
        else
            mGroupVibateOpen.setVisibility(View.GONE);
    }

    /**
     * Gives the back button its target; call it before the view can be clicked.
     */
    public void setParentView(LoginViewFlipper parent) {
        this.mLoginViewFlipper = parent;
    }
}
