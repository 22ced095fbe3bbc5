/*
 * Shows the local user's avatar and remaining flower count, plus up to six other members of the
 * current sub-channel. Quit and sub-session events clear the member slots and arm needUpdate. The
 * next member list event then collects up to six uids other than the local user and asks for their
 * portraits, and the portrait reply fills the matching Avatar slots by index. memberUids and
 * memberProtraits are parallel lists, so the uid at index i belongs to avatar i. Tapping the local
 * user's own avatar sends a flower to the speaker uid kept from the bound property.
 */
package com.duowan.pad.liveroom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.bind.Binding;
import com.duowan.ark.bind.IValueConverter;
import com.duowan.ark.def.E_Property;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.E_Property_LiveShow;
import com.duowan.pad.ui.annotation.IABinding;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAViewGroup;
import com.duowan.pad.ui.liveshow.Avatar;
import com.duowan.pad.ui.view.YLinearLayout;
import com.duowan.pad.ui.view.YView;
import com.duowan.sdk.def.E_DependencyProperty_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.util.UserActionReportHelper;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.List;

@IAViewGroup(R.layout.liveroom_sub_channel_user)
public class SubChannelUser extends YLinearLayout {

    private YView<Avatar> mMyAvatar;
    private YView<TextView> mMyFlowerCount;

    /**
     * Kept current through the SpeakerUid binding and used as the flower target when the local
     * user's own avatar is tapped.
     */
    private long mSpeakerUid;

    private List<Avatar> memberProtraits;
    private List<Long> memberUids;
    /**
     * Starts false, so member list events are ignored until a quit or sub-session change sets it;
     * it is cleared on first use, so only one list is taken per change.
     */
    private boolean needUpdate;

    @IAEvent(E_Event_Biz.E_LoginSuccessful)
    public void onLoginSuccessful(Integer evt, Object[] args) {
        if (null != mMyFlowerCount) {
            mMyFlowerCount.setVisibility(YY.isUserLogined() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @IAEvent(E_Event_Biz.E_Channel_MemberListChanged)
    public void onChannelMemberListChanged(Integer ent, Object[] args) {
        if (needUpdate) {
            needUpdate = false;

            @SuppressWarnings("unchecked")
            List<TypeInfo.ChannelUserInformation> memberList = (List<TypeInfo.ChannelUserInformation>)args[0];
            // Takes members in list order, skipping the local uid, and stops at six, the number of
            // avatar slots built in initList; with eight members where the second is the local
            // user, members 1 and 3 to 7 are kept.
            for (int i = 0; i < memberList.size(); i++) {
                if (memberUids.size() == 6) {
                    break;
                }

                long uid = memberList.get(i).userInfo.uid;
                if (uid != Properties.uid.get()) {
                    memberUids.add(uid);
                }
            }
            // The reply arrives as E_IM_GetBuddyPortraitList and is handled by
            // updateMemberPortrait.
            Ln.call(E_Interface_Biz.E_im_queryUserProtrait, memberUids);
        }
    }

    @IAEvent(E_Event_Biz.E_IM_GetBuddyPortraitList)
    public void updateMemberPortrait(Integer ent, Object[] args) {
        @SuppressWarnings("unchecked")
        List<TypeInfo.UserPortrait> userPortraits = (List<TypeInfo.UserPortrait>)args[0];

        for (TypeInfo.UserPortrait userPortrait : userPortraits) {
            // The inner scan maps a portrait back to its slot by its position in memberUids;
            // portraits with valueID 0 and an empty URL are skipped, so a slot is not overwritten
            // with nothing.
            for (int i = 0; i < memberUids.size(); i++) {
                if (memberUids.get(i).equals(userPortrait.uid) && (userPortrait.valueID != 0 || !userPortrait.portraitUrl.isEmpty())) {
                    memberProtraits.get(i).setAvatar(userPortrait.valueID, userPortrait.portraitUrl);
                }
            }
        }
    }

    @IAEvent(E_Event_Biz.E_QuitChannel)
    public void onQuitChannel(Integer evt, Object[] args) {
        needUpdate = true;
        // Clearing the uids lets the next member list event refill from index 0, and resetting the
        // avatar URLs stops faces from the previous session from staying on screen.
        memberUids.clear();
        for (Avatar avatar : memberProtraits) {
            avatar.setAvatarUrl(null);
        }
    }

    @IAEvent(E_Event_Biz.E_Channel_SubSessionChanged)
    public void onSubSessionChanged(Integer evt, Object[] args) {
        needUpdate = true;
        memberUids.clear();
        for (Avatar avatar : memberProtraits) {
            avatar.setAvatarUrl(null);
        }
    }

    @IABinding(E_DependencyProperty_Biz.E_Property_SpeakerUid)
    public void setSpeakerUid(Long speakerUid) {
        mSpeakerUid = speakerUid;
    }

    public SubChannelUser(Context context) {
        super(context);
        init();
    }

    public SubChannelUser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SubChannelUser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        initView();
        initList();
        initListener();
    }

    private void initView() {
        mMyAvatar = new YView<Avatar>(this, R.id.my_avatar);
        mMyFlowerCount = new YView<TextView>(this, R.id.my_flower_count);

        Binding.register(mMyAvatar.get(), E_Property_LiveShow.E_Avatar_Uri, Properties.portrait);
        if (null != mMyFlowerCount) {
            mMyFlowerCount.setVisibility(YY.isUserLogined() ? View.VISIBLE : View.INVISIBLE);
            // The converter shows "-1" as 0 and passes any other value through as its string form.
            Binding.register(mMyFlowerCount.get(), E_Property.E_TextView_Text, E_DependencyProperty_Biz.E_Property_RemainFlowerCount, new IValueConverter() {
                @Override
                public Object convert(Object v) {
                    String s = v.toString();
                    return s.equals("-1") ? 0 : s;
                }
            });
        }
    }

    private void initList() {
        memberUids = new ArrayList<Long>();
        memberProtraits = new ArrayList<Avatar>();
        // The order here fixes the slot indices that updateMemberPortrait relies on, and the six
        // entries match the cap in onChannelMemberListChanged.
        memberProtraits.add((Avatar)findViewById(R.id.member_1));
        memberProtraits.add((Avatar)findViewById(R.id.member_2));
        memberProtraits.add((Avatar)findViewById(R.id.member_3));
        memberProtraits.add((Avatar)findViewById(R.id.member_4));
        memberProtraits.add((Avatar)findViewById(R.id.member_5));
        memberProtraits.add((Avatar)findViewById(R.id.member_6));
    }

    private void initListener() {
        mMyAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs the same checks and send path as the toolbar's flower button.
                UserToolbar.onSendFlowerBtnClicked(getContext(), mSpeakerUid);

                Ln.reportEvent("channel-sendflower");
                UserActionReportHelper.getInstance().put("0x10000786", 1);
            }
        });
    }

}
