/*
 * A toolbar showing the current speaker's name with follow and send-flower buttons, visible only
 * while the channel uses the mic-queue speaking style. The follow button's selected state is bound
 * to the attention state. The follow and unfollow result events compare the event uid with the
 * speaker uid, and check that state, before notifying the listener or showing a toast.
 * onSendFlowerBtnClicked is static so that SubChannelUser can run the same checks with its own
 * context and speaker uid.
 */
package com.duowan.pad.liveroom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.bind.Binding;
import com.duowan.ark.def.E_Property;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.ui.annotation.IABinding;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAViewGroup;
import com.duowan.pad.ui.view.YLinearLayout;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.channel.ChannelMicQueueModule;
import com.duowan.sdk.def.E_DependencyProperty_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.util.UserActionReportHelper;
import com.yy.sdk.TypeInfo;

@IAViewGroup(R.layout.liveroom_user_toolbar)
public class UserToolbar extends YLinearLayout {

    private OnUserToolBarListener mListener;

    private YView<TextView> mSpeakerName;
    private YView<ImageButton> mFavor;
    private YView<ImageButton> mSendFlower;
    private long mSpeakerUid;

    /**
     * Called with cancel false after a follow succeeds and with cancel true after an unfollow
     * succeeds.
     */
    public static interface OnUserToolBarListener {
        public void onAttentSuccess(View view, boolean cancel);
    }

    public UserToolbar(Context context) {
        super(context);
    }

    public UserToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(OnUserToolBarListener listener) {
        mListener = listener;
    }

    public void setBtnsEnabled(boolean enabled) {
        mFavor.setEnabled(enabled);
        mSendFlower.setEnabled(enabled);
    }

    @IAEvent(E_Event_Biz.E_CurrentSessionStyleInit)
    public void onChannelSpeakStyleInit(Integer evt, Object[] args) {
        // args[0] is the speak style value that updateUserToolBar compares.
        updateUserToolBar((Integer)args[0]);
    }

    @IAEvent(E_Event_Biz.E_CurrentSessionStyleChanged)
    public void onChannelSpeakStyleChange(Integer evt, Object[] args) {
        updateUserToolBar((Integer)args[0]);
    }

    @IAEvent(value = E_Event_Biz.E_AttentLiveSuccess)
    public void onAttentSuccess(Integer evt, Object[] args) {
        long uid = (Long)args[0];
        // A selected state that is still false means the binding has not flipped yet; events for
        // other uids, or with no listener set, are ignored.
        if (! mFavor.isSelected() && mSpeakerUid == uid && mListener != null) {
            mListener.onAttentSuccess(mFavor.get(), false);
        }
    }

    @IAEvent(value = E_Event_Biz.E_CancelAttentLiveSuccess)
    public void onCancelAttentSuccess(Integer evt, Object[] args) {
        long uid = (Long)args[0];
        if (mFavor.isSelected() && mSpeakerUid == uid && mListener != null) {
            mListener.onAttentSuccess(mFavor.get(), true);
        }
    }

    @IAEvent(value = E_Event_Biz.E_AttentLiveFail)
    public void onAttentFail(Integer evt, Object[] args) {
        long uid = (Long)args[0];
        // Uses the same uid and selection guard as the success path, but shows a toast instead of
        // calling the listener.
        if (! mFavor.isSelected() && mSpeakerUid == uid) {
            YToast.show(R.string.attent_fail);
        }
    }

    @IAEvent(value = E_Event_Biz.E_CancelAttentLiveFail)
    public void onCancelAttentFail(Integer evt, Object[] args) {
        long uid = (Long)args[0];
        if (mFavor.isSelected() && mSpeakerUid == uid) {
            YToast.show(R.string.cancel_attent_fail);
        }
    }

    @IABinding(E_DependencyProperty_Biz.E_Property_SpeakerUid)
    public void setSpeakerUid(Long speakerUid) {
        mSpeakerUid = speakerUid;
    }

    @Override
    protected void onInit(AttributeSet attrs) {
        super.onInit(attrs);
        init();
        initListener();
    }

    private void init() {
        mSpeakerName = new YView<TextView>(this, R.id.speaker_name);
        mFavor = new YView<ImageButton>(this, R.id.favor);
        Binding.register(mSpeakerName.get(), E_Property.E_TextView_Text, Properties.speakerName);
        // Selected means the user already follows the speaker, which onFavorBtnClicked uses to
        // choose between follow and unfollow.
        Binding.register(mFavor.get(), E_Property.E_View_Selected, E_DependencyProperty_Biz.E_Property_AttentState);
    }

    private void initListener() {

        OnClickListener onSendFlowerListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                UserToolbar.onSendFlowerBtnClicked(UserToolbar.this.getContext(), mSpeakerUid);

                Ln.reportEvent("channel-sendflower");
                UserActionReportHelper.getInstance().put("0x10000786", 1);
            }
        };
        mSendFlower.setOnClickListener(onSendFlowerListener);

        mFavor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Following yourself is refused before the login and speaker checks run.
                if (mSpeakerUid == Properties.uid.get()) {
                    YToast.show(R.string.can_not_attent_yourself);
                } else {
                    onFavorBtnClicked();

                    Ln.reportEvent("channel-follow");
                    UserActionReportHelper.getInstance().put("0x10000787", 1);
                }
            }
        });
    }

    private void onFavorBtnClicked() {
        // Proceeds only when YY.login returns true; a speaker uid of 0 means there is nobody to
        // follow.
        if (YY.login(getContext())) {
            if (mSpeakerUid == 0) {
                YToast.show(R.string.no_speaker_to_attent);
            } else if (mFavor.isSelected()) {
                Ln.call(E_Interface_Biz.E_cancelAttentLive, mSpeakerUid);
            } else {
                Ln.call(E_Interface_Biz.E_attentLive, mSpeakerUid);
            }
        }
    }

    private void updateUserToolBar(int channelSpeakStyle) {
        // Any style other than mic queue hides the toolbar with GONE, so it frees its layout
        // space.
        if (channelSpeakStyle == TypeInfo.ChannelSpeakStyle.ChannelSpeakStyleMicqueue.getValue()) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    public static void onSendFlowerBtnClicked(Context context, long speakerUid) {
        if (YY.login(context)) {
            // Speaker info is requested before any check, so the request goes out even when the
            // send is later refused.
            Ln.call(E_Interface_Biz.E_infoOfLiveUid, speakerUid);
            int remainFlowers = Properties.remainFlowerCount.get();
            // Checks run in this order: flowers left, flowers allowed, channel info present,
            // mic-queue style, speaker non-zero, speaker not the local user. The first failed
            // check shows its toast, except a null channel info, which ends silently.
            if (remainFlowers > 0) {
                if (Properties.allowFlower.get()) {
                    TypeInfo.SubChannelInfo channelInfo = ChannelMicQueueModule.currentChannelInfo();
                    if (null != channelInfo) {
                        if (channelInfo.style != TypeInfo.ChannelSpeakStyle.ChannelSpeakStyleMicqueue) {
                            YToast.show(R.string.not_mic_style);
                        } else if (speakerUid == 0) {
                            YToast.show(R.string.no_speaker_to_send);
                        } else if (speakerUid == Properties.uid.get()) {
                            YToast.show(R.string.send_flower_to_myself_limit);
                        } else {
                            Ln.call(E_Interface_Biz.E_sendFlowerGift, speakerUid);
                        }
                    }
                } else {
                    YToast.show(R.string.tip_fobbid_flower);
                }

            } else {
                // With no flowers left, the toast reports the seconds until the next one; a value
                // of 30 fills the format argument as 30.
                int remainTime = Properties.remainSecondNextFlower.get();
                YToast.show(context.getString(R.string.lack_of_flower_info, remainTime));
            }
        }
    }

}
