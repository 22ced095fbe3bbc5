/*
 * A ListView that shows live-room chat messages. Callers on any thread queue ChatMessage objects
 * into a locked pending list. A main-looper Runnable moves that list into the adapter every two
 * seconds while the view is shown. The adapter drops the oldest 50 items once it holds more than
 * 100, and it scrolls to the last row unless the user is touching the list or has scrolled away
 * from the bottom. Each row is styled by message type and the night flag, and tapping a nickname
 * can open a user info dialog. Incoming channel texts are filtered, have channel image keys
 * replaced by URLs, and get smiley spans before they are queued.
 */
package com.duowan.pad.liveroom.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.FP;
import com.duowan.pad.Im.richtext.RichTextFilterFactory;
import com.duowan.pad.Im.richtext.RichTextWrapper;
import com.duowan.pad.Im.richtext.TextFilterBuilder;
import com.duowan.pad.Im.richtext.UrlFilter;
import com.duowan.pad.Im.richtext.YYTicketFilter;
import com.duowan.pad.LiveShowApp;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.smile.DefaultSmile;
import com.duowan.pad.base.smile.GifSmile;
import com.duowan.pad.base.smile.ImageClickSpan;
import com.duowan.pad.base.smile.ImageFilter;
import com.duowan.pad.liveroom.UserInfoDialog;
import com.duowan.pad.ui.widget.AnimationTextView;
import com.duowan.pad.ui.widget.YArrayAdapter;
import com.duowan.sdk.channel.ChannelModule;
import com.duowan.sdk.def.Properties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChatListBrowser extends ListView {

    /**
     * Number of oldest items removed in one trim in notifyDataSetChanged.
     */
    private static final int DELETE_MESSAGE_COUNT = 50;

    /**
     * A trim runs only when the adapter holds more than this many items.
     */
    private static final int MAX_MESSAGE_COUNT = 100;

    /**
     * Channel texts that contain this substring are dropped by isAvailable.
     */
    private static final String FILTER_WORDS = "yy://yxbq";

    private ChatMessageAdapter mAdapter = new ChatMessageAdapter();

    /**
     * Formats the time shown after the nickname, for example 14:05:09.
     */
    private SimpleDateFormat mDefaultSDF = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);

    /**
     * The four colours are resolved by initColor inside the deferred init; until then they hold 0.
     */
    private int mBlack = 0;

    private int mWhite = 0;

    private int mGreen = 0;

    private int mBlue = 0;

    /**
     * Values for ChatMessage.type. bindView styles SYSTEM rows on their own and tells OTHERS from
     * OWN only for the default nickname and the colours.
     */
    public static final int OTHERS = 0;

    public static final int OWN = 1;

    public static final int SYSTEM = 2;

    /**
     * Plain holder for one row; system messages leave name, uid and time unset.
     */
    public static class ChatMessage {
        public int type;

        public SpannableString message;

        public String name;

        /**
         * The nickname click opens a dialog only for a positive uid, so the default of 0 opens
         * nothing.
         */
        public int uid = 0;
        /**
         * Seconds since the epoch; bindView multiplies by 1000 before formatting.
         */
        public long time;
    }

    /**
     * Told of a tap on the list that did not move; see onTouchEvent.
     */
    public interface OnBrowserListener {
        void onClick();
    }

    private class ChatMessageAdapter extends YArrayAdapter<ChatMessage> {

        /**
         * Message views that already have a RichTextWrapper attached, so a recycled row view is
         * wrapped only once.
         */
        private List<AnimationTextView> tvId = new ArrayList();

        public ChatMessageAdapter() {
            super(ChatListBrowser.this.getContext(), R.layout.liveroom_chat_message_view);
        }

        @Override
        protected void bindView(View view, final ChatMessage cm) {
            TextView nickAndTimeTV = (TextView) view.findViewById(R.id.nick_and_time);
            AnimationTextView messageMV = (AnimationTextView) view.findViewById(R.id.message);
            parseRichText(messageMV, cm);
            LinearLayout.LayoutParams nickAndTimeLP = (LinearLayout.LayoutParams) nickAndTimeTV.getLayoutParams();
            LinearLayout.LayoutParams messageLP = (LinearLayout.LayoutParams) messageMV.getLayoutParams();
            // Both lines are reset to start gravity on every bind, so a recycled row never keeps
            // another setting.
            nickAndTimeLP.gravity = Gravity.START;
            messageLP.gravity = Gravity.START;

            if (cm.type == SYSTEM) {
                if (night) {
                    messageMV.setBackgroundResource(R.drawable.background_chat_msg_black);
                    messageMV.setTextColor(mWhite);
                    // The alpha is applied to the drawable that was just set, so it must come
                    // after setBackgroundResource.
                    messageMV.getBackground().setAlpha(170);
                    nickAndTimeTV.setTextColor(mBlue);
                } else {
                    messageMV.setBackgroundResource(R.drawable.background_chat_msg_green);
                    messageMV.setTextColor(mWhite);
                    nickAndTimeTV.setTextColor(getResources().getColor(R.color.forget_password));
                }
                nickAndTimeTV.setText(R.string.system_message);
                // Clears a listener left on a recycled row, so system rows cannot open a user
                // dialog.
                nickAndTimeTV.setOnClickListener(null);
            } else {
                String nickname = cm.name;
                if (night) {
                    messageMV.setBackgroundResource(R.drawable.background_chat_msg_white);
                    messageMV.setTextColor(mWhite);
                    messageMV.getBackground().setAlpha(100);
                    if (cm.type == OTHERS) {
                        // A blank nickname from others falls back to a default string; own
                        // messages keep cm.name as it is.
                        if (FP.empty(nickname))
                            nickname = getResources().getString(R.string.default_others_nickname);
                        nickAndTimeTV.setTextColor(mBlue);
                    } else {
                        nickAndTimeTV.setTextColor(mGreen);
                    }
                } else {
                    messageMV.setBackgroundResource(R.drawable.background_chat_msg_white);
                    messageMV.setTextColor(mBlack);
                    if (cm.type == OTHERS) {
                        if (FP.empty(nickname))
                            nickname = getResources().getString(R.string.default_others_nickname);
                        nickAndTimeTV.setTextColor(getResources().getColor(R.color.forget_password));
                    } else {
                        nickAndTimeTV.setTextColor(getResources().getColor(R.color.YTabWidget_item_bg));
                    }
                }
                // cm.time is in seconds; for example, 90 becomes 90000 ms before formatting.
                Date dateTime = new Date(cm.time * 1000);
                // Produces text of the form "nick: (14:05:09)".
                nickAndTimeTV.setText(nickname + ": (" + mDefaultSDF.format(dateTime) + ")");

                nickAndTimeTV.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Context context = getContext();

                        // The login check comes first; the dialog then opens only for a positive
                        // uid and when the context is an Activity.
                        if (YY.login(context)) {
                            int uid = cm.uid;
                            if (uid > 0 && context instanceof Activity) {
                                FragmentManager manager = ((Activity) context).getFragmentManager();
                                UserInfoDialog.getInstance().setUid(uid, cm.name).show(manager, "UserInfo");
                            }
                        }

                    }

                });

            }

            // The message text is set last, after every styling step for the row.
            messageMV.setText(cm.message);
        }

        /**
         * Sets a movement method that makes image spans clickable and runs ImageFilter.matchText
         * on every bind. It attaches a RichTextWrapper with ticket and URL filters only the first
         * time a given view is seen.
         */
        private void parseRichText(AnimationTextView messageView, ChatMessage cm) {
            messageView.setMovementMethod(ImageClickSpan.ClickableMovementMethod.getInstance());
            ImageFilter.matchText(messageView, cm.message);
            if (!tvId.contains(messageView)) {
                YYTicketFilter ticketFilter = TextFilterBuilder.getYYTicketFilter(messageView.getContext());
                UrlFilter urlFilter = TextFilterBuilder.getUrlFilter(messageView.getContext());
                RichTextFilterFactory richTextFilterFactory = new RichTextFilterFactory(ticketFilter, urlFilter);
                RichTextWrapper richTextWrapper = new RichTextWrapper(messageView);
                richTextWrapper.setRichTextFilterFactory(richTextFilterFactory);
                tvId.add(messageView);
            }
        }

        /**
         * Notification is switched off during the trim so the removes are not refreshed one by
         * one; a single notify follows. For example, at 101 items the loop removes 50 and leaves
         * 51. After that it jumps to the last row if auto-scroll is allowed.
         */
        @Override
        public void notifyDataSetChanged() {
            // Drop the oldest messages once the list grows too long
            if (getCount() > MAX_MESSAGE_COUNT) {
                setNotifyOnChange(false);
                // The i < getCount() test stops the loop early if fewer items remain.
                for (int i = 0; i < DELETE_MESSAGE_COUNT && i < getCount(); i++) {
                    remove(getItem(0));
                }
                setNotifyOnChange(true);
            }
            super.notifyDataSetChanged();
            if (needAutoRollScroll()) {
                setSelection(getCount() - 1);
            }
        }
    }

    public ChatListBrowser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every constructor ends in init, so the adapter and colours are set up the same way
        // whichever one is used.
        init();
    }

    public ChatListBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatListBrowser(Context context) {
        super(context);
        init();
    }

    private OnBrowserListener mListener;

    public void setListener(OnBrowserListener listener) {
        mListener = listener;
    }

    /**
     * Renotifying restyles the visible rows; it also runs the trim and auto-scroll logic.
     */
    public void setNight(boolean b) {
        night = b;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Text inserted by insertGreetMessage; it is empty until set.
     */
    public void setGreetText(String text) {
        mGreetText = text;
    }

    /**
     * Empties both the adapter and the pending queue, so queued messages do not reappear on the
     * next append tick.
     */
    public void clear() {
        mAdapter.clear();
        synchronized (mToAppendListLock) {
            toAppendList.clear();
        }
    }

    public void insertGreetMessage() {
        insertSystmeMessage(mGreetText);
    }

    public void insertSystmeMessage(int resid) {
        String text = getResources().getString(resid);
        insertSystmeMessage(text);
    }

    public void insertSystmeMessage(String text) {
        insertChatMessage(createSystemMessage(text));
    }

    /**
     * When ElasticScreen.handler exists, the text is also sent to it as a one-element list with
     * what = 1, and then an OWN message is queued.
     */
    public void insertOwnMessage(String text) {
        if (ElasticScreen.handler != null) {
            Message msg = new Message();
            msg.what = 1;
            List<String> list = new ArrayList<String>();
            list.add(text);
            msg.obj = list;
            ElasticScreen.handler.sendMessage(msg);
        }
        insertChatMessage(createOwnMessage(text));
    }

    /**
     * Only queues the message. It appears on the next appendMsgRunnable tick, up to two seconds
     * later, and only while the view is shown.
     */
    public void insertChatMessage(ChatMessage cm) {
        synchronized (mToAppendListLock) {
            toAppendList.add(cm);
        }
    }

    /**
     * Converts each text and skips filtered ones (null results); the lock is taken once per queued
     * item.
     */
    public void insertOthersMessages(final ArrayList<ChannelModule.ChatText> channelPubTextList) {
        ChatMessage cm;
        for (ChannelModule.ChatText cpt : channelPubTextList) {
            cm = handleChatText(cpt);
            if (cm != null) {
                synchronized (mToAppendListLock) {
                    toAppendList.add(cm);
                }
            }
        }
    }

    /**
     * Returns null for texts containing FILTER_WORDS. The image rewrite runs first and changes
     * cpt.text in place, so both the forwarded text and the message use the rewritten form.
     */
    private ChatMessage handleChatText(ChannelModule.ChatText cpt) {
        handleChannelImage(cpt);
        SpannableString message = new SpannableString(cpt.text);

        ChatMessage cm = null;
        if (!isAvailable(message.toString())) {
            return null;
        } else {
            if (ElasticScreen.handler != null) {
                Message msg = new Message();
                msg.what = 1;
                List<String> list = new ArrayList<String>();
                list.add(cpt.text);
                msg.obj = list;
                ElasticScreen.handler.sendMessage(msg);
            }

            cm = new ChatMessage();
            cm.type = OTHERS;
            cm.name = cpt.nickName;
            cm.time = cpt.timestamp;
            cm.uid = cpt.uid;
            matchSmile(message);
            cm.message = message;
        }
        return cm;
    }

    /**
     * When the text holds a channel image key, looks up its URL in cpt.imgUrlMap and rewrites
     * cpt.text; with no matching entry, the text is left unchanged.
     */
    private void handleChannelImage(ChannelModule.ChatText cpt) {
        if (ImageFilter.isChannelIma(cpt.text)) {
            String key = ImageFilter.getChannelImageKey(cpt.text);
            String imageUrl = null;
            if (cpt.imgUrlMap != null && cpt.imgUrlMap.size() != 0) {
                for (Map.Entry<String, String> entry : cpt.imgUrlMap.entrySet()) {
                    if (entry.getKey().equals(key)) {
                        imageUrl = entry.getValue();
                    }
                }
            }
            if (imageUrl != null) {
                cpt.text = ImageFilter.replaceChannelImagUrl(cpt.text, imageUrl);
            }
        }
    }

    /**
     * Raw screen coordinates of the last ACTION_DOWN, compared on ACTION_UP to detect a tap.
     */
    private float mDownX, mDownY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On release the touch flag is cleared and auto-scroll is locked unless the last row is
        // visible; the notify then applies the new state.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            mIsTouching = false;
            mLockScroll = getLastVisiblePosition() == getCount() - 1 ? false : true;
            mAdapter.notifyDataSetChanged();
            float x = event.getRawX();
            float y = event.getRawY();
            // Total movement of at most 0.1 px counts as a click. For example, down at (10,10) and
            // up at (10,10) fires onClick, while up at (11,10) does not.
            if (Math.abs(x - mDownX) + Math.abs(y - mDownY) <= 0.1f) {
                if (null != mListener) {
                    mListener.onClick();
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mIsTouching = true;
            mDownX = event.getRawX();
            mDownY = event.getRawY();
        }
        // Always delegates, so normal list scrolling keeps working.
        return super.onTouchEvent(event);
    }

    /**
     * Colours, the scroll listener and the adapter are set through ModuleCenter.runAsync; until
     * that runs, the list has no adapter and the colours hold 0.
     */
    private void init() {
        ModuleCenter.runAsync(new Runnable() {
            public void run() {
                initColor();
                initListener();
                setAdapter(mAdapter);
            }
        });
    }

    private void initColor() {
        Resources res = getResources();
        mBlack = res.getColor(R.color.black);
        mWhite = res.getColor(R.color.white);
        mGreen = res.getColor(R.color.text_green);
        mBlue = res.getColor(R.color.text_blue);
    }

    private void initListener() {
        setOnScrollListener(new AbsListView.OnScrollListener() {

            // A fling locks auto-scroll; any other state change unlocks it only when the last row
            // is visible.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_FLING) {
                    mLockScroll = true;
                } else if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    mLockScroll = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Either flag blocks the jump to the last row in notifyDataSetChanged: mLockScroll means the
     * user left the bottom, and mIsTouching means a finger is down.
     */
    private boolean mLockScroll = false;
    private boolean mIsTouching = false;

    private boolean needAutoRollScroll() {
        return !mLockScroll && !mIsTouching;
    }

    /**
     * System messages get no name, time or uid; bindView shows a fixed label in their place.
     */
    private ChatMessage createSystemMessage(String text) {
        ChatMessage cm = new ChatMessage();
        cm.type = SYSTEM;
        cm.message = new SpannableString(text);
        matchSmile(cm.message);
        return cm;
    }

    /**
     * The name is a default string when no user is logged in, else the stored nickname. uid stays
     * 0, so tapping one's own nickname opens nothing.
     */
    private ChatMessage createOwnMessage(String text) {
        ChatMessage cm = new ChatMessage();
        cm.type = OWN;
        if (!YY.isUserLogined()) {
            cm.name = getResources().getString(R.string.default_my_nickname);
        } else {
            cm.name = Properties.nickName.get();
        }
        // time is kept in seconds, like the channel timestamps
        cm.time = System.currentTimeMillis() / 1000;
        cm.message = new SpannableString(text);
        matchSmile(cm.message);
        return cm;
    }

    private boolean isAvailable(String text) {
        if (text.contains(FILTER_WORDS)) {
            return false;
        }
        return true;
    }

    /**
     * Adds default and then GIF smiley spans to the same SpannableString in place.
     */
    private void matchSmile(SpannableString message) {
        Context context = getContext();
        DefaultSmile.matchText(context, message);
        GifSmile.matchText(context, message);
    }

    /**
     * night starts true, so rows use the dark style until setNight(false) is called.
     */
    private boolean night = true;
    private String mGreetText = "";

    /**
     * True while appendMsgRunnable is scheduled; it stops onVisibilityChanged from posting the
     * runnable twice.
     */
    private boolean updateMsg = false;

    public void refreshSelection() {
        LiveShowApp.runAsync(new Runnable() {

            @Override
            public void run() {
                setSelection(mAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Starts the append loop when the view becomes shown and stops it when it is hidden; isShown
     * also takes ancestor visibility into account.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(isShown() && !updateMsg){
            mHandler.post(appendMsgRunnable);
            updateMsg = true;
        } else if(!isShown() && updateMsg){
            mHandler.removeCallbacks(appendMsgRunnable);
            updateMsg = false;
        }
    }

    /**
     * Guards toAppendList, which the insert methods write and appendMsgRunnable drains on the main
     * thread.
     */
    private final Object mToAppendListLock = new Object();

    private List<ChatMessage> toAppendList = new ArrayList<ChatMessage>();

    /**
     * Bound to the main looper, so draining the queue and updating the adapter happen on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Interval between queue drains, in milliseconds.
     */
    private static final long UPDATE_DURATION = 2000;

    // Moves queued messages into the adapter in batches, then reschedules itself
    private Runnable appendMsgRunnable = new Runnable() {
        public void run() {
            synchronized (mToAppendListLock) {
                if (!toAppendList.isEmpty()) {
                    // The batch is added in one call and the queue is emptied under the same lock,
                    // so a message added concurrently is neither lost nor added twice.
                    mAdapter.addAll(toAppendList);
                    toAppendList.clear();
                }
            }
            // Reschedules only while shown; otherwise the loop ends here or via removeCallbacks in
            // onVisibilityChanged, which starts it again once the view is shown.
            if (isShown()) {
                mHandler.postDelayed(appendMsgRunnable, UPDATE_DURATION);
            } else {
                // Clearing the flag lets the next onVisibilityChanged post the loop again.
                updateMsg = false;
            }
        }
    };
}
