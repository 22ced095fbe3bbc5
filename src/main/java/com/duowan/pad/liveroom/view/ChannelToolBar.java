/*
 * Inflates a tool bar of four list buttons and a speak button, and tracks which list panel is open
 * in channelListType. A click on a list button moves that state through the click listener, which
 * reports opening, closing and the inform action to the ChannelToolListener; updateToolBtn then
 * reports the current type, syncs the buttons' selected states and refreshes the speak button.
 * Channel events and the mic-close signal only refresh the speak button, which is shown only while
 * the mic-queue list is open and the user may speak.
 */
package com.duowan.pad.liveroom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.ui.annotation.IABinding;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAYSignal;
import com.duowan.pad.ui.view.YRelativeLayout;
import com.duowan.sdk.channel.ChannelMicQueueModule;
import com.duowan.sdk.def.E_DependencyProperty_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.Properties;

public class ChannelToolBar extends YRelativeLayout {
    private ChannelToolButton micListBtn;
    private ChannelToolButton subChannelListBtn;
    private ChannelToolButton channelMemberListBtn;
    private ChannelToolButton informBtn;
    private TextView informNumber;
    private ImageButton speakBtn;
    private ChannelToolListener channelToolListener;
    private ToolType channelListType = ToolType.None;

    public enum ToolType {
        None, MicQueue, SubChannel, Member, Inform
    }

    public ChannelToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run here because every other method reads the child views it finds.
        init();
    }

    public void setChannelToolListener(ChannelToolListener listener) {
        channelToolListener = listener;
    }

    public void setNightPartten(boolean isNight) {
        // Only the four list buttons take the night state; the speak button and badge do not.
        micListBtn.setNightPattern(isNight);
        subChannelListBtn.setNightPattern(isNight);
        channelMemberListBtn.setNightPattern(isNight);
        informBtn.setNightPattern(isNight);
    }

    public void reset() {
        // Clears the open list without calling onClosed; the listener only hears onTyped(None)
        // through updateToolBtn.
        channelListType = ToolType.None;
        updateToolBtn();
    }

    @IABinding(E_DependencyProperty_Biz.E_Property_ImInform)
    public void setInformNumber(Integer informNum) {
        if (informNumber == null || informBtn == null) {
            return;
        }

        // Counts above 99 are capped to the text 99+; e.g. 150 shows 99+, 7 shows 7.
        if (informNum > 0) {
            String numStr = informNum > 99 ? "99+" : String.valueOf(informNum);
            informNumber.setText(numStr);

            informNumber.setVisibility(View.VISIBLE);
            informBtn.setVisibility(View.VISIBLE);
        } else {
            // A zero or negative count is written back as 0 to the shared property, and both the
            // inform button and badge are hidden.
            Properties.imInform.set(0);
            informBtn.setVisibility(View.GONE);
            informNumber.setVisibility(View.GONE);
        }
    }

    @IAEvent(E_Event_Biz.E_MicQueueChanged)
    public void onMemberListChanged(Integer event, Object[] args) {
        // Queue changes matter only while the mic-queue list is open, since updateSpeakBtn hides
        // the button otherwise.
        if (channelListType == ToolType.MicQueue) {
            updateSpeakBtn();
        }
    }

    @IAEvent(E_Event_Biz.E_CurrentSessionStyleChanged)
    public void changeSessionStyle(Integer event, Object[] args) {
        // Clears the pressed look first; updateSpeakBtn then sets it again from the mic's actual
        // state.
        speakBtn.setSelected(false);
        updateSpeakBtn();
    }

    @IAEvent(E_Event_Biz.E_CurrentSessionStyleInit)
    public void updateSessionStyle(Integer event, Object[] args) {
        updateSpeakBtn();
    }

    @IAEvent(E_Event_Biz.E_JoinChannel)
    public void joinChannel(Integer event, Object[] args) {
        updateSpeakBtn();
    }

    @IAEvent(E_Event_Biz.E_UserRoleChanged)
    public void changeUserRole(Integer event, Object[] args) {
        updateSpeakBtn();
    }

    @IAEvent(E_Event_Biz.E_SessionChorusListChanged)
    public void onSessionChorusListChanged(Integer event, Object[] args) {
        updateSpeakBtn();
    }

    @IAYSignal(YSignal.CloseMic)
    public void onMicClose() {
        speakBtn.setSelected(false);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.channel_tool_bar, this);

        micListBtn = (ChannelToolButton) findViewById(R.id.btn_mic_list);
        subChannelListBtn = (ChannelToolButton) findViewById(R.id.btn_sub_channel_list);
        channelMemberListBtn = (ChannelToolButton) findViewById(R.id.btn_channel_member_list);
        informBtn = (ChannelToolButton) findViewById(R.id.btn_inform);
        informNumber = (TextView) findViewById(R.id.inform_number);
        speakBtn = (ImageButton) findViewById(R.id.speak_btn);

        micListBtn.setOnClickListener(channelListListener);
        subChannelListBtn.setOnClickListener(channelListListener);
        channelMemberListBtn.setOnClickListener(channelListListener);
        informBtn.setOnClickListener(channelListListener);

        speakBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the mic from its current state, mirrors it on the button, then sends
                // YSignal.SwitchMic through YY.send.
                if (ChannelMicQueueModule.isMicOpened()) {
                    ChannelMicQueueModule.closeMic();
                    speakBtn.setSelected(false);
                } else {
                    ChannelMicQueueModule.openMic();
                    speakBtn.setSelected(true);
                }
                YY.send(YSignal.SwitchMic);
            }
        });
    }

    private View.OnClickListener channelListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ToolType typedBtn;

            // Maps the clicked view to a tool type; an unknown id maps to None.
            switch (v.getId()) {
                case R.id.btn_mic_list:
                    typedBtn = ToolType.MicQueue;
                    break;
                case R.id.btn_sub_channel_list:
                    typedBtn = ToolType.SubChannel;
                    break;
                case R.id.btn_channel_member_list:
                    typedBtn = ToolType.Member;
                    break;
                case R.id.btn_inform:
                    typedBtn = ToolType.Inform;
                    break;
                default:
                    typedBtn = ToolType.None;
                    break;
            }

            // Clicking the button of the list already open closes it. Clicks call
            // channelToolListener without a null check, so setChannelToolListener must run before
            // the user can click.
            if (typedBtn == channelListType) {
                channelToolListener.onClosed();
                channelListType = ToolType.None;
            } else {
                // onExpanded fires only when going from no open list to one; switching between
                // lists keeps the panel expanded.
                if (channelListType == ToolType.None) {
                    channelToolListener.onExpanded();
                }

                if (typedBtn == ToolType.None) {
                    channelToolListener.onClosed();
                }

                // Inform acts as an action, not a list: it calls onInform and leaves the type as
                // None. E.g. with the member list open, tapping inform calls onInform and ends
                // with no list selected, without onClosed.
                if (typedBtn == ToolType.Inform) {
                    channelToolListener.onInform();
                    typedBtn = ToolType.None;
                }

                channelListType = typedBtn;
            }
            updateToolBtn();
        }
    };

    public interface ChannelToolListener {
        public void onClosed();

        public void onExpanded();

        public void onTyped(ToolType type);

        public void onInform();
    }

    private void updateToolBtn() {
        if (channelToolListener != null) {
            // Reports the type before refreshing the buttons, so the listener sees the new state
            // after every click and reset.
            channelToolListener.onTyped(channelListType);
        }

        updateSpeakBtn();

        // One list button is selected for a matching type and none for None.
        switch (channelListType) {
            case MicQueue:
                micListBtn.setSelected(true);
                subChannelListBtn.setSelected(false);
                channelMemberListBtn.setSelected(false);
                informBtn.setSelected(false);
                break;
            case SubChannel:
                micListBtn.setSelected(false);
                subChannelListBtn.setSelected(true);
                channelMemberListBtn.setSelected(false);
                informBtn.setSelected(false);
                break;
            case Member:
                micListBtn.setSelected(false);
                subChannelListBtn.setSelected(false);
                channelMemberListBtn.setSelected(true);
                informBtn.setSelected(false);
                break;
            case Inform:
                micListBtn.setSelected(false);
                subChannelListBtn.setSelected(false);
                channelMemberListBtn.setSelected(false);
                informBtn.setSelected(true);
                break;
            case None:
            default:
                micListBtn.setSelected(false);
                subChannelListBtn.setSelected(false);
                channelMemberListBtn.setSelected(false);
                informBtn.setSelected(false);
                break;
        }
    }

    private void updateSpeakBtn() {
        // Mirrors the mic's actual state first, then decides visibility.
        speakBtn.setSelected(ChannelMicQueueModule.isMicOpened());

        if (channelListType == ToolType.MicQueue) {
            if (ChannelMicQueueModule.canSpeak()) {
                speakBtn.setVisibility(View.VISIBLE);
            } else {
                speakBtn.setVisibility(View.GONE);
                // If the user can no longer speak, an open mic is closed as well as hidden.
                if (ChannelMicQueueModule.isMicOpened()) {
                    ChannelMicQueueModule.closeMic();
                }
            }
        } else {
            // Outside the mic-queue list the button is hidden and unselected, while the mic itself
            // is left as it is.
            speakBtn.setVisibility(View.GONE);
            speakBtn.setSelected(false);
        }
    }
}
