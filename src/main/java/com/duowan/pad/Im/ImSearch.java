/*
 * A dialog fragment that searches for a channel, a buddy or a group from one text box, with three
 * tab TextViews choosing the mode. Buddy and group searches go out through Ln.call. Their replies
 * come back as @IAEvent handlers that fill the shared fields id, name, remark, photoUrl, authMode
 * and searchType, then show a single result row. The result button either joins directly or opens
 * a verify panel, whose post button sends the join or add-buddy request. Channel search opens a
 * channel straight away for all-digit input; other text fetches a JSON live list over HTTP into a
 * list adapter. groupTicketSearch must be called before onInit for the group search to run
 * automatically.
 */
package com.duowan.pad.Im;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.app.BaseApp;
import com.duowan.ark.util.StringUtils;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.homepage.ChannelInfo;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.liveroom.GroupInfoDialog;
import com.duowan.pad.ui.YDialogFragment;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.pad.ui.utils.UIUtils;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YArrayAdapter;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.im.ImGroupModule;
import com.duowan.sdk.im.ImModule;
import com.duowan.sdk.util.UrlBuild;
import com.duowan.utils.JsonProcessor;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.yy.androidlib.util.logging.Logger;
import com.yy.sdk.TypeInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * 好友、群组或房间搜索页面
 */
@IAFragment(R.layout.im_search_buddy)
public class ImSearch extends YDialogFragment {
    /**
     * Tab selectors. Their selected state, not searchType, tells the search button which mode is
     * active.
     */
    private YView<TextView> mImSearchChannelText;
    private YView<TextView> mImSearchBuddyText;
    private YView<TextView> mImSearchGroupText;

    /**
     * The verify panel (mImVerifyBuddyLayout) and the search panel (mImSearchBuddyLayout) are
     * swapped by visibility, so only one shows at a time.
     */
    private YView<FrameLayout> mImVerifyBuddyLayout;
    private YView<LinearLayout> mImSearchBuddyLayout;
    private YView<ImageButton> mImSearchButton;
    private YView<EditText> mImSearchEdit;
    private YView<ListView> mImSearchChannelResultListview;
    private YView<TextView> mImSearchResultMark;
    private YView<ImageButton> mImSearchResultButton;
    private YView<LinearLayout> mImSearchResultLeft;
    private YView<ImAvatar> mImSearchResultImg;
    private YView<TextView> mImSearchResultName;
    private YView<LinearLayout> mImSearchResultLayout;
    private YView<View> mImSearchDivide;
    private YView<LinearLayout> mSearchingProgress;

    private YView<ImageButton> mImVerifyBack;
    private YView<LinearLayout> mImVerifyLayout;
    private YView<ImAvatar> mImVerifyImg;
    private YView<TextView> mImVerifyName;
    private YView<TextView> mImVerifyMark;
    private YView<TextView> mImVerifyText;
    private YView<EditText> mImVerifyEdit;
    private YView<TextView> mImVerifyResult;
    private YView<TextView> mImVerifyPost;
    private YView<LinearLayout> mBuddyVerify;
    private YView<EditText> mBuddyVerifyEdit;
    private YView<ImageView> mBuddyVerifyImg;
    /**
     * Set by getBuddyVerify and read by the post button to choose which add-buddy call to make.
     */
    private TypeInfo.BuddyVerifyType mBuddyVerifyType;

    /**
     * Null until the first buddy or group result arrives. It is set only after a result row is
     * shown, and it gates the event handlers and button actions below.
     */
    private SearchType searchType;
    private OnImSearchDismissListener mOnImSearchDismissListener;

    /**
     * Created in onInit. analysisChannelInfo uses it directly, so channel results must not arrive
     * before onInit has run.
     */
    private YArrayAdapter<ChannelInfo.Base> adapter;

    //群组验证
    public interface GroupAuthMode {
        public static final int ALLOW_EVERYONE = 0;      //无需验证，可直接加入
        public static final int NEED_AUTH_MSG = 1;       // 0x1   需要答案有关键字check
        public static final int DISALLOW_ANYONE = 2;     // 0x2, 禁止任何人加入，即关闭申请功能
        public static final int SOME_MAJIA_IN_CHANNEL = 3;// 0x3,房间内有管理员即可自动加入
    }


    /**
     * Holds the uid or group id of the current result. Several event handlers compare incoming ids
     * against it to ignore replies for other users or groups.
     */
    long id;
    long photoId;
    String photoUrl;
    String name;
    String remark;
    long authMode;  //1: 需要验证问题,2： 禁止任何人入群

    /**
     * Set only for the question-check verify type, and passed back with the typed answer.
     */
    long questionId;
    /**
     * Key of the verification-code image sent with getBuddyVerify. An empty key means no code
     * image is shown and no code value is read.
     */
    String codeKey;

    /**
     * Static single instance, so every field keeps its value between showings of the dialog.
     */
    private static ImSearch msInstance;
    private long groupNemb;
    private boolean GTicketSearch = false; //是否由群管理界面跳转
    /**
     * Lazily creates the shared instance on first call, without synchronization, and returns the
     * same fragment on every later call.
     */
    public static ImSearch getInstance(){
        if(msInstance == null){
            msInstance = new ImSearch();
        }
        return msInstance;
    }

    /**
     * args holds the group id in [0], authMode in [2], name in [3], remark in [4] and logo URL in
     * [5]; args[1] is not read. searchType is switched to group only after the row is shown.
     */
    @IAEvent(E_Event_Biz.E_IM_SearchGroupSuccessful)
    public void searchGroupSuccessful(Integer res,Object[] args){
        id = (Long) args[0];

        // The same id is passed as both arguments. A group the user already belongs to gets a
        // toast and hides the result row instead of showing it.
        if (ImGroupModule.isMyGroup(id,id)) {
            YToast.show(R.string.im_search_isInGFolder);
            hideSearchResultLayout();
            return ;
        }
        authMode = (long)args[2];
        name = (String) args[3] ;
        remark = (String)args[4];
        photoUrl = (String)args[5];
        mImSearchResultImg.get().setDefaultImAvatarResId(R.drawable.bg_default_group_portrait);
        mImSearchResultImg.get().setAvatarUrl(photoUrl, false, false);

        mImSearchResultName.get().setText(name);
        mImSearchResultButton.setEnabled(true);
        showSearchResultLayout();
        searchType = SearchType.group;

    }

    /**
     * Only hides the progress bar and toasts. Any result row already on screen stays as it is.
     */
    @IAEvent(E_Event_Biz.E_IM_SearchGroupFail)
    public void searchGroupFail(Integer res,Object[] args){
        YToast.show(R.string.im_group_no_exist);
        mSearchingProgress.setVisibility(View.GONE);
    }

    @IAEvent(E_Event_Biz.E_IM_GetGroupSuccessful)
    public void onGetGroupSuccessful(Integer res,Object[] args) {
        final List<TypeInfo.GroupFullProps> groupFullPropses = (List<TypeInfo.GroupFullProps>)args[0];
        // Ignored while a buddy result is showing. Otherwise it scans the returned list for the
        // group matching id and replaces its avatar with the group logo, resetting photoId to 0 so
        // only the URL is used.
        if(searchType == SearchType.group) {
            if(groupFullPropses != null)
                for (TypeInfo.GroupFullProps groupFullProps : groupFullPropses) {
                    if(groupFullProps.groupId == id) {
                        photoId = 0;
                        photoUrl = groupFullProps.logoUrl;
                        mImSearchResultImg.get().setAvatar(photoId, photoUrl, false, false);
                    }
                }
        }
    }

    @IAEvent(E_Event_Biz.E_IM_GetBuddyPortrait)
    public void getBuddyPortrait(Integer res,Object[] args) {
        // Stores photoId and photoUrl, which showVerifyBuddyLayout and getBuddyVerify later reuse
        // for the verify panel avatar.
        final TypeInfo.UserPortrait buddyPortrait = (TypeInfo.UserPortrait) args[0];
        photoId = buddyPortrait.valueID;
        photoUrl = buddyPortrait.portraitUrl;
        mImSearchResultImg.get().setAvatar(photoId, photoUrl, false, false);
    }

    @IAEvent(E_Event_Biz.E_IM_GetBuddyVerify)
    public void getBuddyVerify(Integer res,Object[] args) {
        // args layout: [0] uid, [1] verify type, [2] question id, [3] question text, [4] code key,
        // [5] code image bytes. Replies for any uid other than id, or while a group result is
        // showing, are dropped.
        final long uid = (long) args[0];
        if (id == uid && searchType == SearchType.buddy) {
            mImVerifyImg.get().setAvatar(photoId, photoUrl, false, false);

            mImVerifyName.get().setText(name);
            mImVerifyMark.get().setText(String.format(getResources().getString(R.string.im_buddy_signature), remark));

            // Reject-all disables the post button and hides the input. Score check and question
            // check show their text above the input. Any other type shows the plain message input.
            mBuddyVerifyType = (TypeInfo.BuddyVerifyType) args[1];
            switch (mBuddyVerifyType){
                case BuddyVerifyTypeRejectAll:
                    mImVerifyResult.get().setText(getResources().getString(R.string.im_verify_buddy_disallow_tip));
                    mImVerifyResult.setVisibility(View.VISIBLE);
                    mImVerifyLayout.setVisibility(View.GONE);
                    mImVerifyPost.setEnabled(false);
                    break;
                case BuddyVerifyTypeCheckExp:
                    mImVerifyText.get().setText("对方有积分限制");
                    mImVerifyResult.setVisibility(View.GONE);
                    mImVerifyLayout.setVisibility(View.VISIBLE);
                    mImVerifyPost.setEnabled(true);
                    break;
                case BuddyVerifyTypeCheckQuestion:
                    questionId = (long) args[2];
                    mImVerifyText.get().setText((String) args[3]);
                    mImVerifyResult.setVisibility(View.GONE);
                    mImVerifyLayout.setVisibility(View.VISIBLE);
                    mImVerifyPost.setEnabled(true);
                    break;
                default:
                    mImVerifyResult.setVisibility(View.GONE);
                    mImVerifyLayout.setVisibility(View.VISIBLE);
                    mImVerifyPost.setEnabled(true);
                    break;
            }
            // The code image bytes are decoded with BitmapFactory and shown with an input for the
            // code. The post handler reads that input only while this panel is visible.
            codeKey = (String) args[4];
            if (!codeKey.isEmpty()) {
                final byte[] codeVal = (byte[])args[5];
                mBuddyVerify.setVisibility(View.VISIBLE);
                final Bitmap buddyVerify = BitmapFactory.decodeByteArray(codeVal, 0, codeVal.length);
                mBuddyVerifyImg.get().setImageBitmap(buddyVerify);
            } else
                mBuddyVerify.setVisibility(View.GONE);

            // The swap to the verify panel happens here, after the reply arrives, not when the
            // result button is tapped.
            mImSearchBuddyLayout.setVisibility(View.GONE);
            mImVerifyBuddyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reply to the buddy search. A nonzero args[0] means not found. args[1] carries the uid that
     * becomes the current id.
     */
    @IAEvent(E_Event_Biz.E_IM_QueryUidResult)
    public void queryUidResult(Integer res,Object[] args) {
        mSearchingProgress.setVisibility(View.GONE);

        if ((long) args[0] != 0) {
            YToast.show(R.string.im_buddy_no_exist);
            return;
        }

        final String imid = (String)args[2];
        id = (long)args[1];

        // Existing buddies stop here with a toast, so no full-info query is sent and the result
        // row is not shown.
        if (ImModule.isBuddy(id)) {
            YToast.show(R.string.im_search_isMyFriend);
            return;
        }

        // onUserDetail fills the result row when an E_IM_ApplyBuddyInfo event for this id arrives.
        Ln.call(E_Interface_Biz.E_im_queryUserFullInfo, id);
    }

    @IAEvent(E_Event_Biz.E_IM_ApplyBuddyInfo)
    public void onUserDetail(Integer res,Object[] args) {
        final TypeInfo.UserDetailInfo userDetailInfo = (TypeInfo.UserDetailInfo) args[0];
        final TypeInfo.UserInfo userInfo = userDetailInfo.userInfo;

        // Detail for a different uid is ignored. name and remark stored here are reused by
        // getBuddyVerify for the verify panel.
        if (id == userInfo.baseInfo.uid) {
            name = userInfo.baseInfo.nick;
            remark = userInfo.signature;
            mImSearchResultImg.get().setDefaultImAvatarResId(R.drawable.background_default_portrait);
            mImSearchResultName.get().setText(userInfo.baseInfo.nick);
            mImSearchResultMark.get()
                    .setText(String.format(getResources().getString(R.string.im_buddy_signature),
                            userInfo.signature));
            mImSearchResultButton.setEnabled(true);
            showSearchResultLayout();
            searchType = SearchType.buddy;
        }
    }


    /**
     * Maps the add-buddy reply for the current id to a toast. Any response other than the four
     * listed shows the generic request-sent tip.
     */
    @IAEvent(E_Event_Biz.E_IM_AddBuddyAck)
    public void onApplyAddBuddyAck(Integer res,Object[] args) {
        final long uid = (long) args[0];
        final TypeInfo.AddBuddyResponse addBuddyResponse = (TypeInfo.AddBuddyResponse) args[1];
        if (uid == id) {
            if (addBuddyResponse == TypeInfo.AddBuddyResponse.AddBuddyResponseAnswerError) {
                YToast.show(getResources().getString(R.string.im_verify_answer_error));
            } else if (addBuddyResponse == TypeInfo.AddBuddyResponse.AddBuddyResponseRejected) {
                YToast.show(getResources().getString(R.string.im_verify_buddy_disallow_tip));
            } else if (addBuddyResponse == TypeInfo.AddBuddyResponse.AddBuddyResponseAccepted) {
                YToast.show(getResources().getString(R.string.im_verify_succeed_to_add_friends));
            } else if (addBuddyResponse == TypeInfo.AddBuddyResponse.AddBuddyResponseExpError) {
                YToast.show(getResources().getString(R.string.im_verify_buddy_exp));
            } else {
                YToast.show(getResources().getString(R.string.im_verify_post_success_tip));
            }
        }
    }

    /**
     * Accepted shows the right-answer tip; any other response is treated as a wrong answer.
     */
    @IAEvent(E_Event_Biz.E_IM_AnswerQuestionRes)
    public void onAnswerQuestionRes(Integer res,Object[] args){
        final TypeInfo.AddBuddyResponse addBuddyResponse = (TypeInfo.AddBuddyResponse) args[0];
        if (addBuddyResponse == TypeInfo.AddBuddyResponse.AddBuddyResponseAccepted) {
            YToast.show(getResources().getString(R.string.im_verify_answer_right));
        } else {
            YToast.show(getResources().getString(R.string.im_verify_answer_error));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared so a later showing of the shared instance does not repeat the ticket search in
        // onInit.
        GTicketSearch = false;
        //隐藏遮罩
        Activity activity = getActivity();
        // The shade behind the dialog belongs to HomePage, so other host activities skip this
        // step. The listener is notified before the framework dismiss runs.
        if(activity instanceof  HomePage) {
            ((HomePage) activity).hideShadeView();
        }
        if (mOnImSearchDismissListener != null) {
            mOnImSearchDismissListener.onImSearchDismiss();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the window's current width and stretches its height to screenHeight on every
        // resume.
        getDialog().getWindow().setLayout(
                getDialog().getWindow().getAttributes().width,
                screenHeight);
    }

    @Override
    protected void onInit(Bundle savedInstanceState, boolean configChange) {
        super.onInit(savedInstanceState, configChange);

        // Each channel row loads its thumbnail with a placeholder for the loading, empty-URI and
        // failure cases. It decodes in RGB_565, fades in over 200 ms, caches in memory and on
        // disk, then shows the name and numeric sid.
        adapter = new YArrayAdapter<ChannelInfo.Base>(getActivity(),R.layout.im_search_channel) {
            @Override
            protected void bindView(View view, ChannelInfo.Base data) {
                ImageView channelThumb = (ImageView) view.findViewById(R.id.channel_thumb);
                TextView channelName = (TextView) view.findViewById(R.id.channel_name);
                TextView channelSid = (TextView) view.findViewById(R.id.channel_sid);

                ImageLoader.getInstance().displayImage(data.thumb, channelThumb, new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_ads_photo)
                    .showImageForEmptyUri(R.drawable.default_ads_photo).showImageOnFail(R.drawable.default_ads_photo)
                    .bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(200)).cacheInMemory(true)
                    .cacheOnDisc(true).build());

                channelName.setText(data.name);
                channelSid.setText(String.valueOf(data.sid));
            }
        };

        // Listeners are attached before the ticket search, which relies on the tab views and the
        // progress view being ready.
        initListener();
        getDialog().setCanceledOnTouchOutside(true);
        // 由群管理界面跳转时直接搜索该群
        if(GTicketSearch)
            searchGroupWithTicket(groupNemb);
    }



    /**
     * Wires the three tabs to one shared TextClickListener, the search button, the channel list,
     * the result row, and the verify panel's back and post buttons.
     */
    private void initListener() {
        final TextClickListener textClickListener = new TextClickListener();
        // The channel tab starts selected, so a search with no tab tapped is a channel search.
        mImSearchChannelText.get().setSelected(true);
        mImSearchChannelText.get().setOnClickListener(textClickListener);
        mImSearchBuddyText.get().setOnClickListener(textClickListener);
        mImSearchGroupText.get().setOnClickListener(textClickListener);

        mImSearchButton.get().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input only toasts and leaves the text box as typed.
                if (StringUtils.isNullOrEmpty(mImSearchEdit.get().getText().toString().trim())) {
                    YToast.show(R.string.input_search_info);
                } else {
                    // The digit check gets the untrimmed text, so "123 " passes the blank test but
                    // fails here on the buddy or group tab. The channel tab accepts any text.
                    if(!checkSearchContent(mImSearchEdit.get().getText().toString()) && (mImSearchBuddyText.get().isSelected() || mImSearchGroupText.get().isSelected())) {
                        YToast.show(R.string.im_search_tip);
                    }else {
                        // Returning here also skips the text reset below, so the typed text stays
                        // when the network is down.
                        if (!Ln.isNetworkAvailable()) {
                            YToast.show(R.string.network_unavailable);
                            return;
                        }
                        try {
                            // Progress shows before the call. Digit strings too large for a long,
                            // such as twenty nines, throw NumberFormatException from Long.valueOf
                            // and land in the catch below.
                            mSearchingProgress.setVisibility(View.VISIBLE);
                            if (mImSearchBuddyText.get().isSelected()) {
                                Ln.call(E_Interface_Biz.E_im_queryUidFromImid, Long.valueOf(mImSearchEdit.get().getText().toString()), "", "");
                            } else if (mImSearchGroupText.get().isSelected()) {
                                Ln.call(E_Interface_Biz.E_im_queryGroupByID, Long.valueOf(mImSearchEdit.get().getText().toString()));
                            } else {
                                // searchChannel runs before clearSearchState because
                                // getDownloadUrl reads the edit text, which clearSearchState then
                                // empties.
                                ImSearch.this.searchChannel(mImSearchEdit.get().getText().toString());
                                //搜索后清楚其他对应UI状态
                                clearSearchState();
                            }
                        } catch (NumberFormatException e) {
                            YToast.show(R.string.im_search_tip);
                        }
                    }
                    // Runs after every non-empty attempt, whether it succeeded, failed the digit
                    // check or failed to parse.
                    mImSearchEdit.get().setText("");
                }
            }
        });

        mImSearchChannelResultListview.get().setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> viewGroup, View viewItem, int position,
                                    long id) {
                final android.widget.Adapter adapter = viewGroup.getAdapter();
                final ChannelInfo.Base baseInfo = (ChannelInfo.Base) adapter.getItem(position);
                // Opens the tapped channel with its sid, subSid and thumbnail, then calls
                // onDismiss so the shade is hidden and the listener is notified.
                StartActivity.channel(getActivity(), baseInfo.sid, baseInfo.subSid, baseInfo.thumb);
                onDismiss(getDialog());
            }
        });

        mImSearchResultButton.get().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchType == SearchType.group) {
                    // Membership is checked again at tap time, because a join may have happened
                    // since the result was shown.
                    if (ImGroupModule.isMyGroup(id, id)) {
                        mSearchingProgress.setVisibility(View.GONE);
                        YToast.show(R.string.im_search_isInGFolder);
                        return;
                    }

                    if (!Ln.isNetworkAvailable()) {
                        YToast.show(R.string.network_unavailable);
                        return;
                    }
                    // Mode 0 joins at once with an empty message. Every other mode, including
                    // unknown values, opens the verify panel.
                    if (authMode == GroupAuthMode.ALLOW_EVERYONE) { //申请方式 0,自由加入群  All approved in the free
                        Ln.call(E_Interface_Biz.E_im_joinGroup, id, id, "");
                        YToast.show(getResources().getString(R.string.im_verify_post_success_tip));
                    } else {
                        showVerifyBuddyLayout();
                    }
                } else {
                    if (!Ln.isNetworkAvailable()) {
                        YToast.show(R.string.network_unavailable);
                        return;
                    }

                    // The panel is not shown here; it appears when getBuddyVerify receives the
                    // reply for this id.
                    Ln.call(E_Interface_Biz.E_im_queryBuddyVerify, id);
                }
            }
        });

        mImVerifyBack.get().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchLayout();
            }
        });

        // Sends the request matching the shown result, then always returns to the search panel,
        // which also clears the message input.
        mImVerifyPost.get().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String verifyInfo = mImVerifyEdit.get().getText().toString();
                if (searchType == SearchType.group) {
                    Ln.call(E_Interface_Biz.E_im_joinGroup, id, id, verifyInfo);
                    YToast.show(getResources()
                            .getString(R.string.im_verify_post_success_tip));
                } else if (searchType == SearchType.buddy) {
                    // The code value stays empty unless the code image panel is visible, which
                    // getBuddyVerify shows only for a non-empty codeKey.
                    String strVerifyCodeVal = "";
                    if(mBuddyVerify.get().getVisibility() == View.VISIBLE)
                        strVerifyCodeVal =  mBuddyVerifyEdit.get().getText().toString();
                    // Score and question checks show no tip here; their outcome arrives later as a
                    // toast from onApplyAddBuddyAck or onAnswerQuestionRes. The plain request
                    // toasts immediately.
                    if(mBuddyVerifyType == TypeInfo.BuddyVerifyType.BuddyVerifyTypeCheckExp) {
                        ImModule.addBuddyByScore(id, codeKey, strVerifyCodeVal);
                    }else if(mBuddyVerifyType == TypeInfo.BuddyVerifyType.BuddyVerifyTypeCheckQuestion) {
                        ImModule.addBuddyByQuestion(id, questionId, mImVerifyEdit.get().getText().toString(),
                                codeKey, strVerifyCodeVal);
                    }else {
                        ImModule.addBuddyByVerify(id, mImVerifyEdit.get().getText().toString(),
                                codeKey, strVerifyCodeVal);
                        YToast.show(getResources()
                                .getString(R.string.im_verify_post_success_tip));
                    }
                }
                showSearchLayout();
            }
        });

        // Tapping the left part of the result row opens the buddy or group info dialog for id.
        // With searchType still null, nothing opens.
        mImSearchResultLeft.get().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchType == SearchType.buddy) {
                    BuddyInfoDialog.getInstance().setUid((int) id,null).show(getFragmentManager(), "UserInfo");
                }
                if (searchType == SearchType.group) {
                    GroupInfoDialog.getInstance().setId(id,id,name).show(getFragmentManager(), "GroupInfo");
                }
            }
        });
    }

    /**
     * 群管理通过二维码搜索进入
     * @param groupNember 群号
     */
    public void groupTicketSearch(long groupNember){
        // Only stores the request. The search itself runs in onInit, so calling this after the
        // dialog is initialized starts nothing until the next onInit.
        GTicketSearch = true;
        groupNemb = groupNember ;
    }

    /**
     * Resets the tabs and result row, selects the group tab and queries the stored group number.
     */
    private void  searchGroupWithTicket(long groupId){
        mImSearchEdit.get().setText("");
        setTextViewUnSelect();
        hideSearchResultLayout();
        mImSearchGroupText.setSelected(true);

        // The digit check uses the string form of groupNemb, so a negative number such as -5
        // becomes "-5", fails the check and only toasts.
        if (!checkSearchContent(String.valueOf(groupNemb)) &&  mImSearchGroupText.get().isSelected()){
            YToast.show(R.string.im_search_tip);
        }else {
            try {
                Ln.call(E_Interface_Biz.E_im_queryGroupByID, groupId);
                mSearchingProgress.setVisibility(View.VISIBLE);
            } catch (NumberFormatException e) {
                YToast.show(R.string.im_search_tip);
            }
        }
    }

    /**
     * Hides the keyboard and empties the box once a channel search has been started.
     */
    private void clearSearchState() {
        UIUtils.hideKeyboard(mImSearchEdit.get());
        mImSearchEdit.get().setText("");
    }

    /**
     * 搜索房间
     */
    private void searchChannel(String mSearchText) {
        // The whole text must be one or more ASCII digits. "123" matches, while "12a", " 12" and
        // an empty string do not.
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher isNum = pattern.matcher(mSearchText);
        if (isNum.matches()) {// 房间名为数字时直接进入该房间
            try {
                // Digit strings beyond int range, such as "3000000000", throw here. The catch
                // hides progress and toasts instead of opening a channel.
                int sid = Integer.parseInt(mSearchText);
                Logger.debug(this, "try to join channel : %s", sid);
                // Joins the numeric sid directly with sub-channel 0 and no thumbnail, then
                // dismisses the dialog.
                StartActivity.channel(getActivity(), sid, 0, null);
                onDismiss(getDialog());
            } catch (NumberFormatException exception) {
                mSearchingProgress.setVisibility(View.GONE);
                YToast.show(R.string.content_alert_p);
            }
        } else {
            // Non-numeric text goes to the HTTP live-list search. The URL is built from the edit
            // text, not from mSearchText.
            if (!StringUtils.isNullOrEmpty(mSearchText)) {
                queryLiveListImpl(getDownloadUrl());
            }
        }
    }

    /**
     * Builds the search URL asking for up to 200 results from index 0, with the text URL-encoded
     * as UTF-8.
     */
    protected String getDownloadUrl() {
        String encodeString = mImSearchEdit.get().getText().toString();
        try {
            // URLEncoder turns "a b" into "a+b". If encoding throws, the raw text from the line
            // above is used unencoded.
            encodeString = URLEncoder.encode(mImSearchEdit.get().getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error(this, "search text error : %s", e);
        }

        return UrlBuild.defaultArgs()
                .setPrefix("http://live.service.example/live/search")
                .arg("tabId", 0).arg("startIndex", "0").arg("count", "200").arg("searchType", "0")
                .arg("content", encodeString).getUrl();
    }

    /**
     * 按搜索内容获取直播列表.
     */
    private void queryLiveListImpl(final String url) {
        // A null URL only toasts; no request is sent and progress stays as it was.
        if(url == null){
            YToast.show(R.string.search_channel_tip);
        }else {
            BaseApp.gAsyncHttpClient.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // Decodes the body with the platform default charset before searching it for
                    // JSON braces.
                    String readJson = new String(bytes);
                    // Keeps the span from the first "{" to the last "}". A body such as
                    // cb({"data":[]}); becomes {"data":[]}, and a body with no braces just hides
                    // the progress bar.
                    int start = readJson.indexOf("{");
                    int end = readJson.lastIndexOf("}");
                    if ((start == -1) || (end == -1)) {
                        mSearchingProgress.setVisibility(View.GONE);
                        return;
                    }
                    readJson = readJson.substring(start, end + 1);
                    // Parsing runs through JsonProcessor. Its result goes through getLiveData to
                    // the adapter in onFinished.
                    JsonProcessor.asyncAnalysis(readJson, new JsonProcessor.OnJsonTaskListener() {

                        @Override
                        public void onFinished(Object data) {
                            List<HashMap<String, Object>> analysisDatas = ImSearch.this
                                    .getLiveData(data);
                            ImSearch.this.analysisChannelInfo(analysisDatas ,url);
                        }

                    });
                }

                // Network or HTTP failure hides progress and shows the no-content toast.
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    mSearchingProgress.setVisibility(View.GONE);
                    YToast.show(R.string.content_alert_p);
                }
            });
        }

    }

    /**
     * Replaces the adapter contents with one entry per parsed item. An empty result hides the list
     * and toasts instead of showing it.
     */
    private void analysisChannelInfo(List<HashMap<String, Object>> jsonInfos ,String url) {
        adapter.clear();
        for (HashMap<String, Object> jsonInfo : jsonInfos) {
            ChannelInfo.Base baseInfo = getBaseInfo(jsonInfo);
            adapter.add(baseInfo);
        }

        // The adapter is attached to the list only when there is at least one row, and progress is
        // hidden on both paths.
        if (adapter != null && !adapter.isEmpty()) {
            mSearchingProgress.setVisibility(View.GONE);
            mImSearchChannelResultListview.setVisibility(View.VISIBLE);
            mImSearchChannelResultListview.get().setAdapter(adapter);

        } else {
            mSearchingProgress.setVisibility(View.GONE);
            mImSearchChannelResultListview.setVisibility(View.GONE);
            YToast.show(R.string.content_alert_p);
        }
    }

    private ChannelInfo.Base getBaseInfo(HashMap<String, Object> jsonInfo) {
        ChannelInfo.Base baseInfo = new ChannelInfo.Base();
        setBaseInfo(baseInfo, jsonInfo);
        return baseInfo;
    }

    /**
     * Maps the JSON keys sid, ssid, liveName and thumb onto the channel entry.
     */
    private void setBaseInfo(ChannelInfo.Base base, HashMap<String, Object> jsonInfo) {
        base.sid = optJsonLong("sid", jsonInfo);
        base.subSid = optJsonLong("ssid", jsonInfo);
        base.name = optJsonString("liveName", jsonInfo);
        base.thumb = optJsonString("thumb", jsonInfo);
    }

    /**
     * A missing key yields null.
     */
    private String optJsonString(String key, HashMap<String, Object> jsonInfo) {
        return jsonInfo.get(key) != null ? (String) jsonInfo.get(key) : null;
    }

    /**
     * Values are expected as numeric strings. A missing key yields 0, and "12345" becomes 12345.
     */
    private long optJsonLong(String key, HashMap<String, Object> jsonInfo) {
        return jsonInfo.get(key) != null ? Long.valueOf((String) jsonInfo.get(key)) : 0;
    }

    /**
     * A null parse result, or a map without a "data" entry, yields an empty list, so
     * analysisChannelInfo then shows the no-content toast.
     */
    @SuppressWarnings("unchecked")
    private List<HashMap<String, Object>> getLiveData(Object jsonData) {
        HashMap<String, Object> result = (HashMap<String, Object>) jsonData;
        if (result == null) {
            return new ArrayList<HashMap<String, Object>>();
        }
        List<HashMap<String, Object>> analysisDatas =
                (ArrayList<HashMap<String, Object>>) (result.get("data") != null ? result.get("data")
                        : new ArrayList<HashMap<String, Object>>());

        return analysisDatas;
    }

    /**
     * Clears all three tabs before one is reselected, keeping at most one tab selected.
     */
    private void setTextViewUnSelect() {
        mImSearchChannelText.get().setSelected(false);
        mImSearchBuddyText.get().setSelected(false);
        mImSearchGroupText.get().setSelected(false);
    }

    /**
     * Covers only the buddy and group results. Channel mode is tracked by tab selection alone.
     */
    public enum SearchType {
        buddy,
        group
    }

    /**
     * Switches the search mode when a tab is tapped. It clears the box, hides old results and sets
     * the mode's hint.
     */
    public class TextClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The channel tab switches without login. Buddy and group tabs need YY.login to return
            // true. Because & does not short-circuit, login is called even when tapping a tab that
            // is already selected, which then changes nothing.
            if ((v == mImSearchChannelText.get() || YY.login(getActivity())) & !v.isSelected()) {
                mImSearchEdit.get().setText("");
                setTextViewUnSelect();
                hideSearchResultLayout();
                v.setSelected(true);
                if(v == mImSearchChannelText.get()){
                    mImSearchEdit.get().setHint(R.string.str_search_channel_hint);
                }else if(v == mImSearchBuddyText.get()) {
                    mImSearchEdit.get().setHint(R.string.str_search_body_hint);
                }else if(v == mImSearchGroupText.get()) {
                    mImSearchEdit.get().setHint(R.string.str_search_group_hint);
                }
            }
        }
    }

    /**
     * 只允许搜索数字
     * @return true 数字
     */
    private boolean checkSearchContent(String mSearchText){
        // Same digit rule as searchChannel. A string without any digit, or with any non-digit
        // character, returns false.
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher isNum = pattern.matcher(mSearchText);
        return isNum.matches();
    }

    /**
     * Only group results fill the panel here; buddy results fill it in getBuddyVerify. The panel
     * swap at the end runs either way.
     */
    private void showVerifyBuddyLayout() {
        if (searchType == SearchType.group) {
            mImVerifyImg.get().setDefaultImAvatarResId(R.drawable.bg_default_group_portrait);
            mImVerifyImg.get().setAvatar(photoId, photoUrl, false, false);

            mImVerifyName.get().setText(name);
            // Mode 2 blocks posting; mode 3 shows its tip and
            // still allows posting; 0, 1 and unknown modes show the message input.
            switch ((int)authMode) {
                case GroupAuthMode.DISALLOW_ANYONE:
                    mImVerifyResult.get().setText(getResources().getString(
                            R.string.im_verify_group_disallow_tip));
                    mImVerifyResult.setVisibility(View.VISIBLE);
                    mImVerifyLayout.setVisibility(View.GONE);
                    mImVerifyPost.setEnabled(false);
                    break;
                case GroupAuthMode.SOME_MAJIA_IN_CHANNEL:
                    mImVerifyResult.get().setText(getResources().getString(
                            R.string.im_verify_group_majia));
                    mImVerifyResult.setVisibility(View.VISIBLE);
                    mImVerifyLayout.setVisibility(View.GONE);
                    mImVerifyPost.setEnabled(true);
                    break;
                case GroupAuthMode.ALLOW_EVERYONE:
                default:
                    mImVerifyResult.setVisibility(View.GONE);
                    mImVerifyLayout.setVisibility(View.VISIBLE);
                    mImVerifyPost.setEnabled(true);
                    break;
            }
        }

        // Hides the search panel and shows the verify panel.
        mImSearchBuddyLayout.setVisibility(View.GONE);
        mImVerifyBuddyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns from the verify panel to the search panel and clears the message input. The code
     * input keeps its text.
     */
    private void showSearchLayout() {
        mImSearchBuddyLayout.setVisibility(View.VISIBLE);
        mImVerifyBuddyLayout.setVisibility(View.GONE);
        mImVerifyEdit.get().setText("");
    }

    /**
     * Showing the result row also hides the progress bar, since a result marks the end of a
     * search.
     */
    private void showSearchResultLayout(){
        mImSearchResultLayout.setVisibility(View.VISIBLE);
        mImSearchDivide.setVisibility(View.VISIBLE);
        mSearchingProgress.setVisibility(View.GONE);
    }

    /**
     * Also hides the channel list and the progress bar, so switching tabs leaves no results from
     * an earlier mode on screen.
     */
    private void hideSearchResultLayout(){
        mImSearchChannelResultListview.setVisibility(View.GONE);
        mImSearchResultLayout.setVisibility(View.GONE);
        mImSearchDivide.setVisibility(View.GONE);
        mSearchingProgress.setVisibility(View.GONE);
    }

    /**
     * Replaces any earlier listener. It is called from onDismiss.
     */
    public void setOnImSearchDismissListener(OnImSearchDismissListener listener) {
        this.mOnImSearchDismissListener = listener;
    }

    /**
     * Callback run from onDismiss before the framework dismiss completes.
     */
    public interface OnImSearchDismissListener {
        public void onImSearchDismiss();
    }
}
