/*
 * Drives the chat panel of a live room as a fragment: channel events arriving through the
 * annotated handlers fill or clear the chat list and switch the input controls on or off, while
 * click and touch listeners handle tabs, the smile panel and sending. Both the send button and the
 * full-screen toolbar go through sendMessage, which calls the pub-text interface and turns any
 * failed result into a toast via getPolicyIMString. onSubSessionDetail stores the guest limits
 * that those error messages need and is the only handler that re-enables the controls. The smile
 * panel works only after setSmileViewPager is called; the full-screen methods work only after
 * onInit.
 */
package com.duowan.pad.liveroom;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.app.Constant;
import com.duowan.ark.def.Event;
import com.duowan.ark.httpd.SwitchManger;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.L;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.datareport.HeartBeatUtil;
import com.duowan.pad.base.smile.DefaultSmile;
import com.duowan.pad.dialog.view.SmileViewPager;
import com.duowan.pad.liveroom.view.ChatListBrowser;
import com.duowan.pad.liveroom.view.FullScreenChatToolBar;
import com.duowan.pad.ui.YFragment;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.utils.UIUtils;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.annotation.IAModuleEvent;
import com.duowan.sdk.channel.ChannelModule;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.util.UserActionReportHelper;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;

@IAFragment(R.layout.liveroom_message_board)
public class MessageBoard extends YFragment {

    /**
     * Guest limits from the latest non-null subchannel detail; while null, the wait-time and
     * max-length errors fall back to a generic retry message.
     */
    private TypeInfo.ChannelGuestLimit channelGuestLimit;

    /**
     * When true, onPubText drops incoming public texts; they are not buffered, so messages
     * received during the pause are lost.
     */
    private boolean mPauseChat = false;

    public void setPauseChat(boolean pause){
        mPauseChat = pause;
    }

    @IAEvent(value = E_Event_Biz.E_JoinChannel)
    public void onJoinChannel(Integer event, Object[] args) {
        // The list is cleared before the greeting is inserted, so the greeting becomes the first
        // entry for the newly joined channel.
        ChatListBrowser clb = mChannelChatBrowser.get();
        clb.clear();
        String greet = getString(R.string.greet_text, Properties.channelAsid.get());
        clb.setGreetText(greet);
        clb.insertGreetMessage();
    }

    @IAEvent(value = E_Event_Biz.E_QuitChannel)
    public void onQuitChannel(Integer event, Object[] args) {
        banChat();
    }

    @IAEvent(value = E_Event_Biz.E_Channel_SubSessionStartChange)
    public void onChangeSubChannel(Integer event, Object[] args) {
        banChat();
    }

    /**
     * Shared by quit and sub-channel change: closes the smile panel and keyboard, drops the draft
     * and history, and disables input. Only a later non-null onSubSessionDetail turns input back
     * on.
     */
    private void banChat() {
        clearChatInputState();
        mInputEdit.get().setText("");
        mChannelChatBrowser.get().clear();
        setBtnsEnabled(false);
    }

    /**
     * 获取聊天信息
     *
     * @param event
     * @param args
     */
    @IAModuleEvent(E_Event_Biz.E_PubText)
    public void onPubText(Integer event, Object[] args) {
        // In debuggable builds a named switch can mute incoming text, checked before the pause
        // flag.
        if (Constant.debuggable && SwitchManger.instance().state("Pause PubText")) {
            return;
        }
        if (mPauseChat) { // 被暂停;
            return;
        }

        // args[0] holds one ChatText; it is wrapped in a one-element list because
        // insertOthersMessages takes a list.
        final ChannelModule.ChatText pubText = (ChannelModule.ChatText) args[0];
        final ArrayList<ChannelModule.ChatText> textList = new ArrayList<ChannelModule.ChatText>();
        textList.add(pubText);

        ModuleCenter.runAsync(new Runnable() {
            @Override
            public void run() {
                // Comparing intValue() results rather than the boxed objects; a match means the
                // text is the user's own and only its text is passed to insertOwnMessage.
                if (pubText.uid.intValue() == Properties.uid.get().intValue()) {
                    mChannelChatBrowser.get().insertOwnMessage(pubText.text);
                } else {
                    mChannelChatBrowser.get().insertOthersMessages(textList);
                }
            }
        });
    }

    @com.duowan.ark.event.IAEvent(value = Event.NetworkStatusChanged)
    public void onNetworkStatusChanged(Boolean connected) {

        L.debug(this, "onNetworkStatusChanged");
        // The connected argument is ignored and availability is queried again; only a loss
        // disables the controls, and a restored network does not re-enable them.
        Boolean hasNetwork = Ln.isNetworkAvailable();
        if (!hasNetwork) {
            setBtnsEnabled(false);
        }
    }

    @IAEvent(E_Event_Biz.E_Channel_SubsessionDetail)
    public void onSubSessionDetail(Integer event, Object[] args) {
        TypeInfo.SubChannelInfo subChannelInfo = (TypeInfo.SubChannelInfo) args[0];

        // A null detail is ignored, leaving both the stored limits and the controls as they were.
        if (subChannelInfo != null) {
            channelGuestLimit = subChannelInfo.guestLimit;
            setBtnsEnabled(true);
        }
    }

    @IAEvent(value = E_Event_Biz.E_TextChatServiceResult)
    public void onTextChatServiceResult(Integer event, Object[] args) {
        TypeInfo.ChannelTextReject channelTextReject = (TypeInfo.ChannelTextReject) args[0];
        // The generic failure text is the default; three reject reasons replace it, and no toast
        // is shown when there is no current channel info.
        String sendTextErrorString = getString(R.string.str_send_fail);
        TypeInfo.SubChannelInfo subChannelInfo = ChannelModule.currentChannelInfo();
        if (subChannelInfo != null) {
            switch (channelTextReject) {
                case ChannelTextRejectGlobalBlackList:
                    sendTextErrorString = getString(R.string.channel_text_reject_black);
                    break;
                case ChannelTextRejectBindPhoneLimit:
                    sendTextErrorString = getString(R.string.channel_text_reject_bind_phone);
                    break;
                case ChannelTextRejectFilterLimited:
                    sendTextErrorString = getString(R.string.channel_text_reject_filter);
                    break;
                default:
                    break;
            }
            YToast.show(sendTextErrorString);
        }
    }

///////////////////////////////////////////////////////////////////////////
// views
///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onInit(Bundle savedInstanceState, boolean isCreated) {
        super.onInit(savedInstanceState, isCreated);

        // initListener calls get() on several YView fields right away, so those views must be
        // available once super.onInit returns.
        initListener();

    }

    private void initListener() {
        mTalk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTalk();
            }
        });

        mSwitchover.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSwitchover();
            }
        });

        mTreeControl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only flips the button's selected state; no panel visibility changes here.
                boolean select = !mTreeControl.isSelected();
                mTreeControl.setSelected(select);
            }
        });
        // Created here, so showFullScreenChatToolBar and switchFullScrees do nothing if called
        // before onInit.
        mFullScreenChatToolBar = new FullScreenChatToolBar();
        mFullScreenChatToolBar.setOnFullScreenChatToolbarListener(new FullScreenChatToolBar.OnFullScreenChatToolbarListener() {
            @Override
            public boolean onSendText(String text) {
                // Full-screen sends pass the toolbar's text to sendMessage without the trim the
                // send button applies.
                return sendMessage(text);
            }
        });

        mSmileButton.get().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The panel is toggled only when YY.login(getActivity()) returns true; the
                // keyboard is hidden so it does not cover the panel.
                if(YY.login(getActivity())){
                    switchSmileViewPager(mChatBarLayout.get(), mChannelChatBrowserLayout.get(), mChannelChatBrowserView.get());
                    UIUtils.hideKeyboard(mSmileButton.get());
                }
            }
        });

        mInputEdit.get().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On ACTION_DOWN, a false YY.login result consumes the touch so the field is not
                // focused; if the smile panel is showing, the first tap only closes it and is
                // consumed. Otherwise false lets the EditText handle the touch normally.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(!YY.login(getActivity()))
                        return true;
                    
                    if (mSmileViewPager != null && mSmileViewPager.isShown()) {
                        hideSmileViewPager(mChatBarLayout.get(), mChannelChatBrowserLayout.get(), mChannelChatBrowserView.get());
                        return true;
                    }
                }
                return false;
            }
        });

        // 设置监听IME_ACTION_DONE
        mInputEdit.get().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done only hides the keyboard; it never sends the text.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    UIUtils.hideKeyboard(mInputEdit.get());
                    return true;
                }
                return false;
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Trimmed, so whitespace-only input becomes empty and sendMessage shows the
                // empty-text toast. Reporting, clearing and closing happen only on success; after
                // a failure the draft stays for editing.
                String text = mInputEdit.get().getText().toString().trim();
                if (sendMessage(text)) {
                    Ln.reportEvent("channel-sendmessage");
                    UserActionReportHelper.getInstance().put("0x10000788", 1);
                    HeartBeatUtil.getInstance().put("&smn=", 1);

                    mInputEdit.get().setText("");
                    UIUtils.hideKeyboard(mSmileButton.get());
                    hideSmileViewPager(mChatBarLayout.get(), mChannelChatBrowserLayout.get(), mChannelChatBrowserView.get());
                }
            }
        });

        // 聊天框上方空白部分，控制smile
        mChannelChatBrowserView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Tapping the area above the chat bar closes the smile panel and the keyboard.
                hideSmileViewPager(mChatBarLayout.get(), mChannelChatBrowserLayout.get(), mChannelChatBrowserView.get());
                UIUtils.hideKeyboard(mInputEdit.get());
            }
        });
    }

    private FullScreenChatToolBar mFullScreenChatToolBar;
    private SmileViewPager mSmileViewPager;

    private YView<FrameLayout> mSubChannelLayout;		// 子频道
    private YView<FrameLayout> mTreeControlLayout;		// 选题
    private YView<FrameLayout> mChannelChatBrowserLayout;// 聊天

    private YView<View> mChannelChatBrowserView;		// 聊天
    private YView<Button> mTalk;							// 聊天tab
    private YView<Button> mSwitchover;					// 子频道tab
    private YView<ImageButton> mTreeControl;					// 选题tab

    /**
     * Public, and also returned by getChannelChatBrowser, so other classes can reach the chat
     * list.
     */
    public YView<ChatListBrowser> mChannelChatBrowser;	// 聊天内容
    private YView<ImageButton> mSmileButton;					// 表情
    private YView<EditText> mInputEdit;					// 聊天输入框
    private YView<Button> mSendButton;				// 发送按钮
    private YView<LinearLayout> mChatBarLayout;		// 聊天条

    public void setSmileViewPager(SmileViewPager smileViewPager) {
        // Until this is called, the switch and hide methods are no-ops because they check for
        // null.
        mSmileViewPager = smileViewPager;
        mSmileViewPager.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String displayName = (String) ((GridView) parent).getAdapter().getItem(position);
                // The item's display name is converted to a smile span and appended at the end of
                // the text, not inserted at the cursor.
                mInputEdit.get().append(DefaultSmile.getSpannableString(getActivity(), displayName));
            }
        });
    }

    public void clearChatInputState() {
        hideSmileViewPager(mChatBarLayout.get(), mChannelChatBrowserLayout.get(), mChannelChatBrowserView.get());
        UIUtils.hideKeyboard(mInputEdit.get());
    }

    public void showFullScreenChatToolBar() {
        if (mFullScreenChatToolBar != null)
            mFullScreenChatToolBar.showLiveBar(getCompatibleFragmentManager());
    }

    public void switchFullScrees(boolean isFull) {
        if (isFull && mFullScreenChatToolBar != null) {
            // Entering full screen moves the draft to the toolbar and empties the inline field;
            // leaving copies the toolbar text back without clearing it. Example: "hi" typed, then
            // true gives toolbar "hi" and field ""; false gives field "hi" again.
            mFullScreenChatToolBar.setInputText(mInputEdit.get().getText().toString());
            mInputEdit.get().setText("");
        } else if (mFullScreenChatToolBar != null) {
            mInputEdit.get().setText(mFullScreenChatToolBar.getInputText());
        }
    }

    private void setBtnsEnabled(boolean enabled) {
        // Called on the YView wrappers rather than on get(), so the wrapper passes the state on.
        mSmileButton.setEnabled(enabled);
        mInputEdit.setEnabled(enabled);
        mSendButton.setEnabled(enabled);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private FragmentManager getCompatibleFragmentManager() {
        // getChildFragmentManager exists only from API 17, so older devices fall back to the
        // fragment's own manager; @TargetApi silences the lint check for the newer call.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? getFragmentManager() : getChildFragmentManager();
    }

    private void showTalk() {
        // The active tab gets background 0 and the other tab the nonzero color; the chat list is
        // shown and both sub-channel layouts hidden. showSwitchover mirrors this.
        mTalk.setBackgroundColor(0);
        mSwitchover.setBackgroundColor(0x40404040);
        mChannelChatBrowser.setVisibility(View.VISIBLE);
        mTreeControlLayout.setVisibility(View.GONE);
        mSubChannelLayout.setVisibility(View.GONE);
    }

    private void showSwitchover() {
        mTalk.setBackgroundColor(0x40404040);
        mSwitchover.setBackgroundColor(0);
        mChannelChatBrowser.setVisibility(View.GONE);
        mSubChannelLayout.setVisibility(View.VISIBLE);
        mTreeControlLayout.setVisibility(View.VISIBLE);
    }

    private boolean sendMessage(String text) {
        // Empty text only shows a toast and returns false without calling the interface.
        if (text.length() == 0) {
            YToast.show(R.string.err_empty_text);
        } else {

            // Sends both the raw text and a smile-matched span of it; the method returns true only
            // for SendTextResultOk, so callers clear input only then.
            TypeInfo.SendTextResultInfo resultInfo = (TypeInfo.SendTextResultInfo) ModuleCenter.callInterface(
                    E_Interface_Biz.E_sendPubText,
                    text, DefaultSmile.matchText(getActivity(), new SpannableString(text)));

            if (resultInfo.result != TypeInfo.SendTextResult.SendTextResultOk) {
                // 返回错误代码自己提示，
                String msg = getPolicyIMString(resultInfo, getActivity());
                YToast.show(msg);

                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    private void switchSmileViewPager(View chatToolView, View chatListView, View chatToolOverView) {
        if (mSmileViewPager != null) {
            // The casts require both views to sit inside a LinearLayout.
            LinearLayout.LayoutParams layoutParamsChatTool = (LinearLayout.LayoutParams) chatToolView.getLayoutParams();
            LinearLayout.LayoutParams layoutParamsChatList = (LinearLayout.LayoutParams) chatListView.getLayoutParams();

            // Choosing show or hide from the current visibility keeps the list shrink from being
            // applied twice in a row.
            if (mSmileViewPager.getVisibility() == View.GONE) {
                mSmileViewPager.setVisibility(View.VISIBLE);
                chatToolOverView.setVisibility(View.VISIBLE);

                layoutParamsChatTool.bottomMargin = (int) getResources().getDimension(R.dimen.smile_view_pager_height);
                layoutParamsChatTool.height = (int) getResources().getDimension(R.dimen.liveroom_chattoobar_height);
                chatToolView.setLayoutParams(layoutParamsChatTool);

                // Showing shrinks the list relative to its current height, while hiding restores
                // the fixed chat_list_height. Example: a list of height H with panel height P
                // becomes H minus P, and hiding sets it back to chat_list_height regardless of H.
                layoutParamsChatList.height -= (int) getResources().getDimension(R.dimen.smile_view_pager_height);
                chatListView.setLayoutParams(layoutParamsChatList);
            } else {
                mSmileViewPager.setVisibility(View.GONE);
                chatToolOverView.setVisibility(View.GONE);

                layoutParamsChatTool.bottomMargin = 0;
                layoutParamsChatTool.height = 0;
                chatToolView.setLayoutParams(layoutParamsChatTool);

                layoutParamsChatList.height = (int) getResources().getDimension(R.dimen.chat_list_height);
                chatListView.setLayoutParams(layoutParamsChatList);
            }

            // 重新计算位置
            mChannelChatBrowser.get().refreshSelection();
        }
    }

    /**
     * Same as the hide branch of switchSmileViewPager but unconditional; if the panel is already
     * hidden it just reapplies the same sizes.
     */
    private void hideSmileViewPager(View chatToolView, View chatListView, View chatToolOverView) {
        if (mSmileViewPager != null) {
            LinearLayout.LayoutParams layoutParamsChatTool = (LinearLayout.LayoutParams) chatToolView.getLayoutParams();
            LinearLayout.LayoutParams layoutParamsChatList = (LinearLayout.LayoutParams) chatListView.getLayoutParams();

            mSmileViewPager.setVisibility(View.GONE);
            chatToolOverView.setVisibility(View.GONE);

            layoutParamsChatTool.bottomMargin = 0;
            layoutParamsChatTool.height = 0;
            chatToolView.setLayoutParams(layoutParamsChatTool);

            layoutParamsChatList.height = (int) getResources().getDimension(R.dimen.chat_list_height);
            chatListView.setLayoutParams(layoutParamsChatList);

            // 重新计算位置
            mChannelChatBrowser.get().refreshSelection();
        }
    }

    /**
     * Maps a failed send result to a user message; the wait-time and length cases also need
     * channelGuestLimit.
     */
    private String getPolicyIMString(TypeInfo.SendTextResultInfo resultInfo, Context ctx) {
        String ret;

        switch (resultInfo.result) {
            case SendTextResultWaitTime:
                String strWaitTime = ctx.getString(R.string.channel_text_waiting);
                // Remaining seconds are split for display, e.g. 125 becomes 2 minutes and 5
                // seconds, formatted together with the channel's guest wait time.
                long waitM = resultInfo.waitingSecondsLeft / 60;
                long waitS = resultInfo.waitingSecondsLeft % 60;
                ret = channelGuestLimit == null ? getString(R.string.unknow_error_please_try) :
                        String.format(strWaitTime, channelGuestLimit.guestWaitTime, waitM, waitS);
                break;
            case SendTextResultDisbaleGuest:
                ret = ctx.getString(R.string.channel_text_deny_guest);
                break;
            case SendTextResultDisableAll:
                ret = ctx.getString(R.string.channel_text_deny_all);
                break;
            case SendTextResultMaxLengthErr:
                String strLen = ctx.getString(R.string.channel_text_length_exceeded);
                ret = channelGuestLimit == null ? getString(R.string.unknow_error_please_try) :
                        String.format(strLen, channelGuestLimit.guestMaxTextLength);
                break;
            case SendTextResultForbiddenByAdmin:
                ret = ctx.getString(R.string.channel_text_deny_me);
                break;
            case SendTextResultTimeLimit:
                String strTimeLimit = ctx.getString(R.string.channel_text_too_fast);
                // Unlike the wait-time case, the raw seconds are shown without splitting.
                ret = String.format(strTimeLimit, resultInfo.waitingSecondsLeft);
                break;
            default:
                // Unlisted results, including Ok, fall back to the enum constant's name.
                ret = "Unknown: " + resultInfo.result.name();
                break;
        }
        return ret;
    }

    public YView getChannelChatBrowser() {
        return mChannelChatBrowser;
    }
}
