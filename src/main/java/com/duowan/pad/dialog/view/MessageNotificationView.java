/*
 * Shows the message notification menu and routes its three tappable items through the
 * LoginViewFlipper set by setParentView. Back returns to the settings page with animation, which
 * also arms the flipper's auto-close timer. The buddy item opens the voice settings page. The
 * group item opens the group mode list only when ImModel reports at least one group.
 */
package com.duowan.pad.dialog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.duowan.pad.R;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YToast;
import com.yy.sdk.ImModel;

public class MessageNotificationView extends RelativeLayout implements View.OnClickListener {
    private  LoginViewFlipper mLoginViewFlipper;

    private YView<ImageButton> mMsgNotifyBack;
    private YView<RelativeLayout> mVoiceSetting;
    private YView<RelativeLayout> mGroupVoiceSetting;

    public MessageNotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MessageNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MessageNotificationView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_msg_notification_view, this, true);
        initViews();
        initListeners();
    }

    private void initListeners() {
        // All three items share this view's onClick, which tells them apart by view id.
        mMsgNotifyBack.setOnClickListener(this);
        mVoiceSetting.setOnClickListener(this);
        mGroupVoiceSetting.setOnClickListener(this);
    }

    private void initViews() {
        mMsgNotifyBack = new YView<ImageButton>(this, R.id.msg_notification_back);
        mVoiceSetting = new YView<RelativeLayout>(this, R.id.buddy_voice_setting);
        mGroupVoiceSetting = new YView<RelativeLayout>(this, R.id.group_voice_setting);
    }

    public void setParentView(LoginViewFlipper parent) {
        mLoginViewFlipper = parent;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.msg_notification_back:
			mLoginViewFlipper.displaySettingView(true);
			break;

		case R.id.buddy_voice_setting:
			mLoginViewFlipper.displayVoiceSettingView();
			break;

		case R.id.group_voice_setting:
			// When there are no groups, only a toast is shown, so the group list page never opens
			// empty.
			if (ImModel.getGroupList().size() == 0) {
				YToast.show(R.string.no_group);
			} else {
				mLoginViewFlipper.displayGroupMessageSettingView();
			}
			break;
		default:
			break;
		}
	}
}
