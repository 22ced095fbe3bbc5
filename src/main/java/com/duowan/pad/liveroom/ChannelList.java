/*
 * Shows one of three channel lists (mic queue, sub-channels or members) in a single
 * ExpandableListView, swapping its adapter when show is called with a ToolType. Methods marked
 * @IAEvent or @IAYSignal take channel events, feed their payloads into the matching adapter, and
 * then refresh the join/leave mic button, tip text, load progress and footer. Member rows are
 * fetched in pages of QUERY_MEMBER_COUNT as the list is scrolled to its end, and canQueryMemList
 * allows only one outstanding page request. Online counts are buffered per sub-channel and pushed
 * to the sub-channel adapter every UPDATE_ONLINE_DURATION while the view is shown.
 * mChannelSpeakStyle drives the tip text, the join/leave mic button and the running-time counter.
 */
package com.duowan.pad.liveroom;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.ark.util.FP;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.liveroom.view.ChannelToolBar.ToolType;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAViewGroup;
import com.duowan.pad.ui.annotation.IAYSignal;
import com.duowan.pad.ui.view.YFrameLayout;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.channel.ChannelMicQueueModule;
import com.duowan.sdk.channel.ChannelMicQueueModule.ChannelUserInfo;
import com.duowan.sdk.channel.ChannelModule;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.Properties;
import com.yy.sdk.EntModel;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.TypeInfo.ChannelOnlineCount;
import com.yy.sdk.TypeInfo.ChannelUserInformation;
import com.yy.sdk.TypeInfo.MicQueueResult;
import com.yy.sdk.TypeInfo.SubChannelChangedResult;
import com.yy.sdk.TypeInfo.SubChannelInfo;
import com.yy.sdk.TypeInfo.UserBaseInfo;
import com.yy.sdk.TypeInfo.UserPortrait;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One list view whose adapter show replaces. The three adapters are created once in the
 * constructor and kept, so their data survives switching tabs until clear or a sub-session change
 * empties them.
 */
@IAViewGroup(R.layout.liveroom_list)
public class ChannelList extends YFrameLayout
{
    private YView<ExpandableListView> mContentList;

    private SubChannelListAdapter mSubChannelListAdapter = null;
    
    private MicQueueListAdapter mMicQueueListAdapter = null;

    private ChannelMemberListAdapter mChannelMemberListAdapter = null;

    /**
     * The list now on screen. None is the start value and the default branch of show; it leaves
     * the old adapter attached but marks it stale through emptyAdapter.
     */
    private ToolType mContentType = ToolType.None;

    /**
     * -1 means not yet known. initSessionStyle and changeSessionStyle set it and clear resets it
     * to -1. Values 0, 1 and 2 pick the tips mic_style_free, mic_style_chairman and
     * mic_style_micqueue in updateSpeakStyle. Only 2 lets the leave-mic text and the running-time
     * counter appear.
     */
    private int mChannelSpeakStyle = -1;

    private YView<TextView> mJoinMicQueue;

    private YView<TextView> mTip;

    private YView<ProgressBar> mLoadProgress;

    /**
     * Footer inflated in onInit and shown while a member page is loading.
     */
    private View               mLoadMore;

    /**
     * Wall-clock ms of the last join press. The leave click measures from this, so the wait counts
     * from the join request.
     */
    private long openMicTime = 0;

    /**
     * True while another member page may be requested. It goes false when the scroll listener
     * sends a request, and true again when a reply holds exactly QUERY_MEMBER_COUNT users, on a
     * sub-session change, or on clear. A shorter reply leaves it false, which ends paging after
     * the last page.
     */
    private boolean canQueryMemList = true;

    /**
     * Page size for member queries, and the threshold that decides whether a reply was a full
     * page.
     */
    private static final int QUERY_MEMBER_COUNT = 200;

    /**
     * True when the list's adapter may be stale (at start, after None, after clear). The showX
     * methods then set their adapter again even if it is already attached.
     */
    private boolean emptyAdapter = true;

    /**
     * Keeps updateOnlineCountRunnable from being posted twice, which would run two interleaved
     * flush loops.
     */
    private boolean updateOnlineRunning = false;

    /**
     * Bound to the main looper, so the flush loop touches the adapter on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private YView<TextView> mRunningTime;

    /**
     * Latest count per sub-channel sid since the last flush. A repeated sid overwrites the earlier
     * entry, so events for sids 1, 2 and 1 leave two entries.
     */
    private HashMap<Long, ChannelOnlineCount> mChannelOnlineCountMap = new HashMap<Long, TypeInfo.ChannelOnlineCount>();

    private Runnable updateOnlineCountRunnable = new Runnable() {

        @Override
        public void run()
        {
            if (mSubChannelListAdapter != null && mChannelOnlineCountMap != null && !mChannelOnlineCountMap.isEmpty())
            {
                // Copies the values into a new list before the map is cleared below. The flag
                // tells the adapter whether the sub-channel list is the one on screen.
                mSubChannelListAdapter.setOnlineCount(new ArrayList<TypeInfo.ChannelOnlineCount>(mChannelOnlineCountMap.values()),
                        mContentType == ToolType.SubChannel);
                // Emptying the map means each flush carries only the sids reported since the
                // previous one.
                mChannelOnlineCountMap.clear();
            }
            // The task re-posts itself even when nothing changed, so the loop runs until
            // onVisibilityChanged or onDetachedFromWindow removes the callback.
            mHandler.postDelayed(updateOnlineCountRunnable, UPDATE_ONLINE_DURATION);
        }

    };

    /**
     * Each constructor builds the adapters first and then the scroll listener. initListener reads
     * mContentList, so that view has to be set by the time the super constructor returns.
     */
    public ChannelList(Context context)
    {
        super(context);
        initAdapter();
        initListener();
    }

    public ChannelList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAdapter();
        initListener();
    }

    public ChannelList(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAdapter();
        initListener();
    }
    
    private void initAdapter()
    {
        mMicQueueListAdapter = new MicQueueListAdapter();
        // The cast needs an Activity context; any other Context throws ClassCastException here.
        mSubChannelListAdapter = new SubChannelListAdapter(((Activity)getContext()).getFragmentManager());
        mChannelMemberListAdapter = new ChannelMemberListAdapter();
    }

    private void initListener()
    {
        mContentList.get().setOnScrollListener(new OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Asks for the next page only when all of these hold: the member list is shown, no
                // request is outstanding, scrolling has stopped, and the last position is visible.
                // getCount includes the footer added in onInit.
                if (mContentType == ToolType.Member && canQueryMemList && scrollState == OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1)
                {
                    // The offset is the number of rows already held, so with 200 loaded this asks
                    // for users 200 to 399.
                    ChannelModule.querySubChannelUserList(mChannelMemberListAdapter.getGroupCount(), QUERY_MEMBER_COUNT);
                    showFooterView();
                    canQueryMemList = false;
                }
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                
            }
        });
    }

    @IAEvent(E_Event_Biz.E_QuitChannel)
    public void onQuitChannel(Integer evt, Object[] args)
    {
        if (ChannelPasswordDialog.getInstance().isVisible())
        {
            ChannelPasswordDialog.getInstance().dismiss();
        }
        clear();
    }

    @IAEvent(E_Event_Biz.E_JoinChannel)
    public void joinChannel(Integer evt, Object[] args)
    {
        updateSpeakStyle();
        EntModel.requestFlowerInfo();
    }

    @IAEvent(E_Event_Biz.E_Channel_SubChannelListUpdate)
    public void onSubChannelListUpdate(Integer evt, Object[] args)
    {
        if (mSubChannelListAdapter != null)
        {
            mSubChannelListAdapter.setSubChannelList((List<SubChannelInfo>) args[0]);
            if (mContentType == ToolType.SubChannel)
            {
                mSubChannelListAdapter.updateSeletedState();
                updateLoadingState();
            }
        }
    }

    @IAEvent(E_Event_Biz.E_Channel_MemberListChanged)
    public void onMemberListChanged(Integer evt, Object[] args)
    {
        // Any member reply ends the loading footer, whether or not it answered a paging request.
        hideFooterView();
        List<ChannelUserInformation> userInformationList = (List<ChannelUserInformation>) args[0];
        // A full page means more users may remain. A reply of 200 rows re-enables paging; a reply
        // of 143 leaves it off.
        if (userInformationList.size() == QUERY_MEMBER_COUNT)
        {
            canQueryMemList = true;
        }

        if (mChannelMemberListAdapter != null)
        {
            // New rows go after the current count, so successive pages append.
            mChannelMemberListAdapter.setMemberList(mChannelMemberListAdapter.getGroupCount(), userInformationList);
            if (mContentType == ToolType.Member)
            {
                updateLoadingState();
            }
        }
    }

    @IAEvent(E_Event_Biz.E_Channel_AdminList)
    public void onAdminList(Integer evt, Object[] args)
    {
        List<ChannelUserInformation> userInformationList = (List<ChannelUserInformation>) args[0];
        if (mChannelMemberListAdapter != null)
        {
            mChannelMemberListAdapter.setMemberList(mChannelMemberListAdapter.getGroupCount(), userInformationList);
            if (mContentType == ToolType.Member)
            {
                updateLoadingState();
            }
        }
    }

    @IAEvent(E_Event_Biz.E_MicQueueUserInfo)
    public void handleMicQueueUserInfo(Integer evt, Object[] args)
    {
        if (mMicQueueListAdapter != null)
        {
            mMicQueueListAdapter.updateMicQueueUserInfo((List<ChannelUserInformation>) args[0]);
            updateJoinMicText();
        }
    }

    @IAEvent(E_Event_Biz.E_UpdateUserInfo)
    public void updateUserInfo(Integer evt, Object[] args)
    {
        if (mMicQueueListAdapter != null)
        {
            mMicQueueListAdapter.updateUserInfo((ChannelUserInformation) args[0]);
        }
    }

    @IAEvent(E_Event_Biz.E_MicQueuePortraits)
    public void handleMicQueuePortraits(Integer evt, Object[] args)
    {
        if (mMicQueueListAdapter != null)
        {
            mMicQueueListAdapter.updateMicQueuePortraits((List<UserPortrait>) args[0]);
        }
    }

    @IAEvent(E_Event_Biz.E_CurrentSessionStyleInit)
    public void initSessionStyle(Integer evt, Object[] args)
    {
        if (mChannelSpeakStyle == -1 && (Integer) args[0] != -1)
        {
            mChannelSpeakStyle = (Integer) args[0];
            updateSpeakStyle();
        }
    }

    @IAEvent(E_Event_Biz.E_CurrentSessionStyleChanged)
    public void changeSessionStyle(Integer evt, Object[] args)
    {
        if (mChannelSpeakStyle != (Integer) args[0])
        {
            mChannelSpeakStyle = (Integer) args[0];
            mMicQueueListAdapter.updateFreeStyList();
            updateSpeakStyle();
        }
    }

    @IAEvent(E_Event_Biz.E_MicQueueAudioStart)
    public void audioStart(Integer evt, Object[] args)
    {
        ChannelUserInformation information = (ChannelUserInformation) args[0];
        mMicQueueListAdapter.startAudio(information);
    }

    @IAEvent(E_Event_Biz.E_MicQueueAudioStop)
    public void audioStop(Integer evt, Object[] args)
    {
        ChannelUserInformation information = (ChannelUserInformation) args[0];
        mMicQueueListAdapter.stopAudio(information);
    }

    @IAEvent(E_Event_Biz.E_MicQueueChanged)
    public void micQueueChanged(Integer evt, Object[] args)
    {
        updateJoinMicText();
    }

    /**
     * 子频道切换通知 如果有正在输入密码 赶紧取消
     * 会话切换了,麦序列表应该重置
     */
    @IAEvent(E_Event_Biz.E_Channel_SubSessionChanged)
    public void onSubSessionChanged(Integer evt, Object[] args)
    {
        long sid = (Long) args[0];
        // -1 marks that no join is pending. It is cleared only when the switch reached the
        // sub-channel this view requested.
        if (mSubChannelListAdapter != null && sid == mSubChannelListAdapter.getTojoinSid())
        {
            mSubChannelListAdapter.setTojoinSid(-1L);
        }

        ChannelPasswordDialog.getInstance().dismiss();
        //会话切了，清掉这两份数据
        mMicQueueListAdapter.clear();
        mChannelMemberListAdapter.clear();
        //重置这个锁死的标记
        canQueryMemList = true;
        // The list is notified only when updateSeletedState reports that the selection moved.
        if (mContentType == ToolType.SubChannel && mSubChannelListAdapter != null)
        {
            if (mSubChannelListAdapter.updateSeletedState())
            {
                mSubChannelListAdapter.notifyDataSetChanged();
            }
        }
        mRunningTime.setVisibility(View.GONE);
        // Requests the first 7 users of the new sub-session. This leaves canQueryMemList true and
        // does not update last.
        ChannelModule.querySubChannelUserList(0, 7);
    }

    @IAEvent(E_Event_Biz.E_Channel_OnlineCount)
    public void onLineCountCHanged(Integer evt, Object[] args)
    {
        for (ChannelOnlineCount info : (List<ChannelOnlineCount>) args[0])
        {
            mChannelOnlineCountMap.put(info.sid, info);
        }
    }

    /**
     * 进入子频道失败情况下 如果是密码错误 弹出密码对话框 并吐司进入频道失败和失败的原因
     */
    @IAEvent(E_Event_Biz.E_Channel_SubSessionChangedFail)
    public void onSubSessionChangedFail(Integer evt, Object[] args)
    {
        // args[1] is the target sid and args[0] the SubChannelChangedResult.
        long sid = (Long) args[1];
        // Failures for a sid this view did not request are ignored.
        if (mSubChannelListAdapter != null && sid == mSubChannelListAdapter.getTojoinSid())
        {
            ChannelPasswordDialog.getInstance().reset();
            SubChannelChangedResult result = (SubChannelChangedResult) args[0];
            String reason = "";
            switch (result)
            {
            case SubChannelChangedResultUnknownError:
                reason = getContext().getString(R.string.sub_channel_changed_result_unknown_error);
                break;
            case SubChannelChangedResultInvalidReq:
                reason = getContext().getString(R.string.sub_channel_changed_result_invalid_req);
                break;
            case SubChannelChangedResultServerFailure:
                reason = getContext().getString(R.string.sub_channel_changed_result_server_failure);
                break;
            case SubChannelChangedResultSubFull:
                reason = getContext().getString(R.string.sub_channel_changed_result_sub_full);
                break;
            case SubChannelChangedResultAccessDenied:
                reason = getContext().getString(R.string.sub_channel_changed_result_access_denied);
                break;
            case SubChannelChangedResultPasswordError:
                // Opens the password dialog only if it is not already shown, so a second wrong
                // password reuses the open dialog.
                if (!ChannelPasswordDialog.getInstance().isVisible())
                {
                    mSubChannelListAdapter.showChannelPasswordDialog();
                }

                reason = getContext().getString(R.string.sub_channel_changed_result_password_error);
                break;
            case SubChannelChangedResultChangeRequired:
                reason = getContext().getString(R.string.sub_channel_changed_result_required);
                break;
            case SubChannelChangedResultForbiddenGuestInSub:
                reason = getContext().getString(R.string.sub_channel_changed_result_forbiden_guest_in_sub);
                break;
            case SubChannelChangedResultForbiddenGuestInTop:
                reason = getContext().getString(R.string.sub_channel_changed_result_forbiden_guest_in_top);
                break;
            // Results not listed above fall back to the unknown-error text.
            default:
                reason = getContext().getString(R.string.sub_channel_changed_result_unknown_error);
                break;
            }

            // The toast reads as the to_sub_channel_fail text, a colon, then the reason.
            YToast.show(getContext().getString(R.string.to_sub_channel_fail) + ": " + reason);
        }
    }

    @IAEvent(value = E_Event_Biz.E_Channel_SubsessionDetail)
    public void onSubsessionguestLimitUpdated(Integer evt, Object[] args)
    {
        SubChannelInfo subChannelInfo = (SubChannelInfo) args[0];
        if (subChannelInfo != null && mSubChannelListAdapter != null)
        {
            mSubChannelListAdapter.updateSubSessionDetail(subChannelInfo, mContentType == ToolType.SubChannel ? true : false);
        }

        if (mChannelSpeakStyle == 0)
        {
            updateFreeStyleTips();
        }
        
        updateJoinMicText();
    }

    @IAEvent(value = E_Event_Biz.E_MicQueueTime)
    public void onMicQueueTime(Integer evt, Object[] args)
    {
        if (mRunningTime != null)
        {
            Long runningTime = (Long) args[0];
            // A positive value such as 30 sets the text to "30". The counter is made visible only
            // when the mic-queue list is shown and the style is 2, yet the text updates either
            // way. Zero or a negative value hides it.
            if (runningTime > 0)
            {
                if (isMicQueueContentType() && mChannelSpeakStyle == 2 && mRunningTime.getVisibility() != View.VISIBLE)
                {
                    mRunningTime.setVisibility(View.VISIBLE);
                }
                mRunningTime.get().setText(String.valueOf(runningTime));
            }
            else
            {
                if (mRunningTime.getVisibility() == View.VISIBLE)
                {
                    mRunningTime.setVisibility(View.GONE);
                }
            }
        }
    }

    @IAEvent(E_Event_Biz.E_UserRoleChanged)
    public void changeUserRole(Integer evt, Object[] args)
    {
        if (mChannelSpeakStyle == 0)
        {
            updateFreeStyleTips();
        }
    }

    @IAYSignal(YSignal.SwitchMic)
    public void onSpeakStateUpdate()
    {
        ChannelUserInformation information = ChannelMicQueueModule.getChannelUserInfo(Properties.uid.get());
        ChannelUserInfo userInfo = null;
        if (information == null)
        {
            UserBaseInfo baseInfo = new UserBaseInfo();
            baseInfo.uid = Properties.uid.get();
            baseInfo.nick = Properties.nickName.get();
            userInfo = new ChannelUserInfo(baseInfo);
        }
        else
        {
            userInfo = new ChannelUserInfo(information);
        }

        if (ChannelMicQueueModule.isMicOpened())
        {
            mMicQueueListAdapter.startAudio(userInfo);
            // Adds the user's own portrait, since no portrait event is handled here for the local
            // user.
            insertMyPortrait();
        }
        else
        {
            mMicQueueListAdapter.stopAudio(userInfo);
        }
    }

    /*
     * 在这里手动插入自己的Uid和头像
     */
    private void insertMyPortrait()
    {
        UserPortrait portrait = new UserPortrait();
        portrait.uid = Properties.uid.get();
        // A value that parses as a long, such as "12", becomes valueID 12; any other value is kept
        // as portraitUrl.
        String value = Properties.portrait.get().toString();
        try
        {
            portrait.valueID = Long.valueOf(value);
        }
        catch (NumberFormatException excep)
        {
            portrait.portraitUrl = Properties.portrait.get().toString();
        }
        // Sent as a one-element list through the same path as portraits from events.
        mMicQueueListAdapter.updateMicQueuePortraits(FP.toList(portrait));
    }

    @Override
    protected void onInit(AttributeSet attrs)
    {
        super.onInit(attrs);
        //去掉分组图标
        mContentList.get().setGroupIndicator(null);
        //列表分割隐藏
        mContentList.get().setDivider(null);
        mContentList.get().setChildDivider(null);

        mLoadMore = inflate(getContext(), R.layout.channel_list_load_more, null);
        // The footer is added once here. showFooterView and hideFooterView only toggle its
        // visibility.
        mContentList.get().addFooterView(mLoadMore);
        mJoinMicQueue.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                if (mMicQueueListAdapter.isOnMic())
                {
                    // Leaving is refused within CLOSE_MIC_DURATION of the last join press. After a
                    // join at 0 s, a click at 8 s shows leave_mic_too_soon and a click at 11 s
                    // closes the mic.
                    if ((System.currentTimeMillis() - openMicTime) > CLOSE_MIC_DURATION)
                    {
                        // If closeMic fails, the user stays in the queue. On success, CloseMic is
                        // signalled and then the queue is left.
                        if (!ChannelMicQueueModule.closeMic())
                        {
                            YToast.show(R.string.leave_mic_fail);
                        }
                        else
                        {
                            YY.send(YSignal.CloseMic);
                            ChannelMicQueueModule.leaveMicQueue();
                        }
                    }
                    else
                    {
                        YToast.show(R.string.leave_mic_too_soon);
                    }
                }
                else
                {
                    ChannelMicQueueModule.joinMicQueue();
                    // Records the press time that the leave branch checks against.
                    openMicTime = System.currentTimeMillis();
                }
            }
        });
    }

    /**
     * 整个view的显示隐藏用这个方法判断
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        // isShown checks this view and every ancestor, so hiding a parent also stops the loop. The
        // flag keeps repeated callbacks from posting a second loop.
        if (isShown() && !updateOnlineRunning)
        {
            mHandler.post(updateOnlineCountRunnable);
            updateOnlineRunning = true;
        }
        else if (!isShown() && updateOnlineRunning)
        {
            mHandler.removeCallbacks(updateOnlineCountRunnable);
            updateOnlineRunning = false;
        }
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Restarts the loop on reattach when visible, since onDetachedFromWindow stopped it.
        if (isShown() && !updateOnlineRunning)
        {
            mHandler.post(updateOnlineCountRunnable);
            updateOnlineRunning = true;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stops the loop before detaching, so the runnable does not keep reposting for a detached
        // view.
        mHandler.removeCallbacks(updateOnlineCountRunnable);
        updateOnlineRunning = false;
        super.onDetachedFromWindow();
    }

    /**
     * 同步子频道列表中待加入的子频道sid
     */
    public void setCurrentRoomSid(long sid, long subSid)
    {
        // Only subSid is stored; sid is not read.
        mSubChannelListAdapter.setTojoinSid(subSid);
    }

    public void show(ToolType type)
    {
        // Repeating the current type does nothing. Refreshes for the list on screen come from the
        // event handlers instead.
        if (type != mContentType)
        {
            mContentType = type;

            switch (type)
            {
            case MicQueue:
                showMicList();
                emptyAdapter = false;
                break;
            case SubChannel:
                showSubChannelList();
                emptyAdapter = false;
                break;
            case Member:
                showChannelMemberList();
                emptyAdapter = false;
                break;
            // None and any other type keep the old adapter attached but mark it stale.
            default:
                emptyAdapter = true;
                break;
            }
        }
    }

    public void setNightPartten(boolean night)
    {
        // The flag is stored on the adapter every time, but the list is redrawn only when the
        // member list is on screen.
        mChannelMemberListAdapter.setNightPartten(night);
        if (mContentType == ToolType.Member)
        {
            mChannelMemberListAdapter.notifyDataSetChanged();
        }
    }

    private void clear()
    {
        mSubChannelListAdapter.setSubChannelList(null);
        mChannelMemberListAdapter.clear();
        mMicQueueListAdapter.clear();
        emptyAdapter = true;
        mChannelSpeakStyle = -1;
        mJoinMicQueue.get().setText("");
        mTip.get().setText("");
        canQueryMemList = true;
        mRunningTime.setVisibility(View.GONE);
    }

    private void showMicList()
    {
        mTip.setVisibility(View.VISIBLE);
        mLoadProgress.setVisibility(View.GONE);

        // Going MicQueue, then None, then MicQueue finds the same adapter attached, but
        // emptyAdapter is true, so it is set again.
        if (mContentList.get().getExpandableListAdapter() != mMicQueueListAdapter || emptyAdapter)
        {
            hideFooterView();
            mContentList.get().setAdapter(mMicQueueListAdapter);
            mMicQueueListAdapter.notifyDataSetChanged();
        }

        updateJoinMicText();
    }

    private void showSubChannelList()
    {
        mTip.setVisibility(View.GONE);
        mRunningTime.setVisibility(View.GONE);

        if (mContentList.get().getExpandableListAdapter() != mSubChannelListAdapter || emptyAdapter)
        {
            hideFooterView();
            mSubChannelListAdapter.updateSeletedState();
            mContentList.get().setAdapter(mSubChannelListAdapter);
            mSubChannelListAdapter.notifyDataSetChanged();
        }

        updateLoadingState();
        mJoinMicQueue.setVisibility(View.GONE);
    }

    /**
     * Time of the last full member query. It is static, so every ChannelList instance shares it.
     */
    private static long last = 0;

    private void showChannelMemberList()
    {
        mTip.setVisibility(View.GONE);
        mRunningTime.setVisibility(View.GONE);

        if (mContentList.get().getExpandableListAdapter() != mChannelMemberListAdapter || emptyAdapter)
        {
            mContentList.get().setAdapter(mChannelMemberListAdapter);
            // A fresh first page is fetched only when paging is open and either fewer than a full
            // page is held or REFRESH_CYCLE has passed. For example, 250 rows loaded 1 min ago are
            // kept, while 250 rows loaded 3 min ago are dropped and reloaded.
            if (canQueryMemList && (mChannelMemberListAdapter.getGroupCount() < QUERY_MEMBER_COUNT || System.currentTimeMillis() - last > REFRESH_CYCLE))
            {
                mChannelMemberListAdapter.clear();
                ChannelModule.querySubChannelUserList(0, QUERY_MEMBER_COUNT);
                last = System.currentTimeMillis();
            }
            mChannelMemberListAdapter.notifyDataSetChanged();
        }
        else
        {
            // With the same adapter already attached, rows are reloaded only once REFRESH_CYCLE
            // has passed, whatever canQueryMemList holds.
            if (System.currentTimeMillis() - last > REFRESH_CYCLE)
            {
                mChannelMemberListAdapter.clear();
                ChannelModule.querySubChannelUserList(0, QUERY_MEMBER_COUNT);
                last = System.currentTimeMillis();
            }
        }

        updateLoadingState();
        mJoinMicQueue.setVisibility(View.GONE);
    }

    private void updateLoadingState()
    {
        // The spinner shows while no adapter is set or the current one has no rows.
        if (mContentList.get().getExpandableListAdapter() == null || mContentList.get().getExpandableListAdapter().isEmpty())
        {
            mLoadProgress.setVisibility(View.VISIBLE);
        }
        else
        {
            mLoadProgress.setVisibility(View.GONE);
        }
    }

    private void updateJoinMicText()
    {
        // The leave text shows whenever the user is on mic under style 2, even while another list
        // is on screen.
        if (mMicQueueListAdapter.isOnMic() && mChannelSpeakStyle == 2)
        {
            mJoinMicQueue.setVisibility(View.VISIBLE);
            mJoinMicQueue.get().setText(R.string.leave_mic_queue);
        }
        else
        {
            TypeInfo.MicQueueResult micQueueResult = ChannelMicQueueModule.canJoinMicQueue();
            //这个接口是根据流程来的，如果接口返回是能加入麦序，并且这个时候是麦序类型才做处理
            if (isMicQueueContentType() && MicQueueResult.MicQueueResultOk == micQueueResult)
            {
                mJoinMicQueue.setVisibility(View.VISIBLE);
                mJoinMicQueue.get().setText(R.string.join_mic_queue);
            }
            else
            {
                mJoinMicQueue.setVisibility(View.GONE);
            }
        }
    }

    private void updateSpeakStyle()
    {
        // A mic the user is no longer allowed to use is closed before the tips change.
        if (ChannelMicQueueModule.isMicOpened() && !ChannelMicQueueModule.canSpeak())
        {
            ChannelMicQueueModule.closeMic();
            YY.send(YSignal.CloseMic);
        }

        switch (mChannelSpeakStyle)
        {
        case 0:
            updateFreeStyleTips();
            mJoinMicQueue.setVisibility(View.GONE);
            mMicQueueListAdapter.setMicQueueStyle(0);
            break;
        case 1:
            mTip.get().setText(getResources().getString(R.string.mic_style_chairman));
            mJoinMicQueue.setVisibility(View.GONE);
            mMicQueueListAdapter.setMicQueueStyle(1);
            break;
        case 2:
            mTip.get().setText(getResources().getString(R.string.mic_style_micqueue));
            updateJoinMicText();
            mMicQueueListAdapter.setMicQueueStyle(2);
            break;
        default:
            mTip.get().setText("");
            mJoinMicQueue.setVisibility(View.GONE);
            break;
        }
    }

    private void updateFreeStyleTips()
    {
        if (ChannelMicQueueModule.canSpeak())
        {
            mTip.get().setText(getResources().getString(R.string.mic_style_free));
        }
        else
        {
            mTip.get().setText(getResources().getString(R.string.mic_style_free_except_visitor));
        }

    }

    private void showFooterView()
    {
        mLoadMore.setVisibility(View.VISIBLE);
    }

    private void hideFooterView()
    {
        mLoadMore.setVisibility(View.GONE);
    }
    
    private boolean isMicQueueContentType()
    {
        return mContentType == ToolType.MicQueue;
    }

    private static final int AUDITORIUM_COUNT = 7;
    /**
     * Minimum ms between a join press and an allowed leave.
     */
    private static final long CLOSE_MIC_DURATION = 10 * 1000;//10S
    /**
     * Age in ms after which showChannelMemberList reloads the member list from offset 0.
     */
    private static final long REFRESH_CYCLE = 120 * 1000;//2min
    /**
     * Delay in ms between flushes of buffered online counts.
     */
    private static final long UPDATE_ONLINE_DURATION = 5 * 1000;//5S
}
