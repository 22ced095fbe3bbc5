/*
 * Shows another user's profile in a dialog and lets the viewer chat with, befriend or follow that
 * user. Call setUid before the dialog is shown, because onInit reads mUid and the nickname and
 * fires four requests for that uid. The answers arrive through the @IAEvent handlers, and each
 * handler ignores events for any other uid. Clicking the chat button for a non-buddy asks for the
 * buddy verification rule. getBuddyVerify then swaps the profile panel for a verification panel,
 * and its post button sends the request and swaps back through showSearchLayout.
 */
package com.duowan.pad.liveroom;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.CityManager;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.ui.YDialogFragment;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.liveshow.Avatar;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.im.ImModule;
import com.duowan.sdk.util.PortraitUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.List;

@IAFragment(R.layout.dialog_user_info)
public class UserInfoDialog extends YDialogFragment {

    /**
     * Holds the one instance that getInstance hands out, so view fields and verification state
     * carry over from one showing to the next; nothing here clears it.
     */
    private static UserInfoDialog mInstance;

    private YView<Avatar> mAvatar;
    private YView<TextView> mNickname;
    private YView<TextView> mSignature;
    private YView<TextView> mAttent;
    private YView<TextView> mTvChat;
    private YView<TextView> mProvince;
    private YView<TextView> mCity;
    private YView<TextView> mName;
    private YView<TextView> mPersonalInfoScore;
    private YView<TextView> mPersonalInfoLevel;
    private YView<TextView> mPersonalInfoFlower;
    private YView<TextView> mPersonalInfoFans;
    private YView<TextView> mGender;
    private YView<TextView> mBirthday;
    private YView<TextView> mImid;

    private YView<LinearLayout> mLlUserInfo;
    private YView<FrameLayout> mImVerifyBuddyLayout;
    private YView<LinearLayout> mImVerifyLayout;
    private YView<ImageButton> mImVerifyBack;
    private YView<ImageView> mImVerifyImg;
    private YView<TextView> mImVerifyName;
    private YView<TextView> mImVerifySignature;
    private YView<EditText> mImVerifyEdit;
    private YView<TextView> mImVerifyPost;
    private YView<LinearLayout> mBuddyVerify;
    private YView<ImageView> mBuddyVerifyImg;
    private YView<EditText> mBuddyVerifyEdit;
    private YView<TextView> mImVerifyResult;
    private YView<TextView> mImVerifyText;

    private String photoUrl;
    private String name;
    private long portraitId;
    /**
     * Uid of the user being shown, and the value every event handler matches against. It stays 0
     * until setUid is called.
     */
    private long mUid = 0;
    private DisplayImageOptions mDisplayImageOptions;

    /**
     * Filled by the latest getBuddyVerify event and read by the post button to pick which
     * add-buddy call to make.
     */
    private TypeInfo.BuddyVerifyType mBuddyVerifyType;
    private long questionId;
    /**
     * Key of the verification image sent with getBuddyVerify. It is passed back with every add
     * request, together with whatever the user typed for that image.
     */
    private String codeKey;

    /**
     * Saved by onUserDetail so the verification panel can show the signature without a new
     * request.
     */
    private String signature;
    private String remark;

    /**
     * Expects args as uid, BuddyVerifyType, question id and question text (read only for the
     * question type), image key, then image bytes (read only when the key is non-empty).
     */
    @IAEvent(E_Event_Biz.E_IM_GetBuddyVerify)
    public void getBuddyVerify(Integer ent, Object[] args) {
        long uid = (Long) args[0];
        if (mUid != uid) {
            return;
        }
        // A detached fragment has no resources, and the getResources calls below would throw.
        if (getActivity() == null) {
            return;
        }
        // A valid built-in portrait id is drawn from local system portraits; otherwise the image
        // loader fetches photoUrl using the options built in onInit.
        if (PortraitUtil.isPortraitIdValid(portraitId)) {
            mImVerifyImg.get().setImageBitmap(PortraitUtil.getLocalSysPortrait(portraitId));
        } else {
            ImageLoader.getInstance().displayImage(photoUrl, mImVerifyImg.get(), mDisplayImageOptions);
        }
        mImVerifyName.get().setText(name);
        mImVerifySignature.get().setText(String.format(
                getResources().getString(R.string.im_buddy_signature), signature));
        mBuddyVerifyType = (TypeInfo.BuddyVerifyType) args[1];
        // RejectAll hides the input area and disables posting, so only the refusal tip remains.
        // The other types show the input and enable the post button, and the default case covers a
        // plain verification message.
        switch (mBuddyVerifyType) {
            case BuddyVerifyTypeRejectAll:
                mImVerifyResult.get().setText(
                        getResources().getString(R.string.im_verify_buddy_disallow_tip));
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
                // Stored so the post button can send it back with the typed answer.
                questionId = (Long) args[2];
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

        // A non-empty key means a code must be typed, so its image row is shown. With an empty key
        // the row's visibility is left unchanged.
        codeKey = (String) args[4];
        if (!codeKey.isEmpty()) {
            byte[] imgData = (byte[]) args[5];
            mBuddyVerify.setVisibility(View.VISIBLE);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
            mBuddyVerifyImg.get().setImageBitmap(bitmap);
        }
        // Swaps panels last, once every verification view is filled.
        mLlUserInfo.setVisibility(View.GONE);
        mImVerifyBuddyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Maps each AddBuddyResponse to a toast. Any value not listed, including a pending request,
     * falls through to the "request sent" tip.
     */
    @IAEvent(E_Event_Biz.E_IM_AddBuddyAck)
    public void onApplyAddBuddyAck(Integer ent, Object[] args) {
        long uid = (Long) args[0];
        TypeInfo.AddBuddyResponse result = (TypeInfo.AddBuddyResponse) args[1];
        if (uid == mUid && getActivity() != null) {
            if (result == TypeInfo.AddBuddyResponse.AddBuddyResponseAnswerError) {
                YToast.show(getResources().getString(R.string.im_verify_answer_error));
            } else if (result == TypeInfo.AddBuddyResponse.AddBuddyResponseRejected) {
                YToast.show(getResources().getString(R.string.im_verify_buddy_disallow_tip));
            } else if (result == TypeInfo.AddBuddyResponse.AddBuddyResponseAccepted) {
                YToast.show(getResources().getString(R.string.im_verify_succeed_to_add_friends));
            } else if (result == TypeInfo.AddBuddyResponse.AddBuddyResponseExpError) {
                YToast.show(getResources().getString(R.string.im_verify_buddy_exp));
            } else {
                YToast.show(getResources().getString(R.string.im_verify_post_success_tip));
            }
        }
    }

    /**
     * Fills the profile panel. Level comes from convertExptoLevel, the birthday from getBirthday
     * and the place from getLocation.
     */
    @IAEvent(E_Event_Biz.E_IM_ApplyBuddyInfo)
    public void onUserDetail(Integer event, Object[] args) {
        TypeInfo.UserDetailInfo userDetailInfo = (TypeInfo.UserDetailInfo) args[0];
        TypeInfo.UserInfo userInfo = userDetailInfo.userInfo;
        if (mUid == userInfo.baseInfo.uid && getActivity() != null) {
            mName.get().setText(userDetailInfo.userInfo.baseInfo.nick);
            mImid.get().setText(getString(R.string.format_imid, String.valueOf(userDetailInfo.userInfo.imId)));
            mPersonalInfoScore.get().setText(getString(R.string.format_score, userDetailInfo.userInfo.exp));
            mPersonalInfoLevel.get().setText(getString(R.string.format_level, convertExptoLevel((int) userDetailInfo.userInfo.exp)));
            mNickname.get().setText(userDetailInfo.userInfo.baseInfo.nick);
            mSignature.get().setText(userDetailInfo.userInfo.signature);
            signature=userDetailInfo.userInfo.signature;
            // Any gender other than MALE is shown as female.
            mGender.get().setText(userDetailInfo.userInfo.baseInfo.gender == TypeInfo.Gender.MALE ? getResources().getText(R.string.male) : getResources().getText(R.string.female));
            String age = getBirthday(userDetailInfo.birthday);
            mBirthday.get().setText(age);
            getLocation(userDetailInfo);
        }
    }

    /**
     * The portrait list may hold several users, so only the entry for mUid is applied.
     */
    @IAEvent(E_Event_Biz.E_IM_GetBuddyPortraitList)
    public void updateMemberPortrait(Integer ent, Object[] args) {
        @SuppressWarnings("unchecked")
        List<TypeInfo.UserPortrait> userPortraits = (List<TypeInfo.UserPortrait>) args[0];
        for (TypeInfo.UserPortrait userPortrait : userPortraits) {
            if (mUid == userPortrait.uid) {
                // An entry with a zero id and an empty URL is skipped, so the default avatar shown
                // in onInit stays in place.
                if (userPortrait.valueID != 0 || !userPortrait.portraitUrl.isEmpty()) {
                    mAvatar.get().setAvatar(userPortrait.valueID, userPortrait.portraitUrl);
                }
            }
        }
    }

    /**
     * Fan and flower counts arrive already as strings and are dropped straight into format
     * strings.
     */
    @IAEvent(E_Event_Biz.E_Channel_InfoOfLiveUid)
    public void infoOfLiveUid(Integer event, Object[] args) {
        long uid = (Long) args[0];
        if (uid == mUid && getActivity() != null) {
            String fansCount = (String) args[1];
            String flowerCount = (String) args[2];
            mPersonalInfoFans.get().setText(getString(R.string.format_fans, fansCount));
            mPersonalInfoFlower.get().setText(getString(R.string.format_flower, flowerCount));
        }
    }

    /**
     * The follow button appears only when the shown user is not the viewer. Its label doubles as
     * the follow state that the click handler reads back.
     */
    @IAEvent(E_Event_Biz.E_AttentState)
    public void onAttentState(Integer event, Object[] args) {
        long uid = (Long) args[0];
        boolean attented = (Boolean) args[1];
        if (uid == mUid && mUid != Properties.uid.get().intValue()) {
            int i = attented ? R.string.cancel_attent : R.string.attent;
            mAttent.setVisibility(View.VISIBLE);
            mAttent.get().setText(i);
        }
    }

    /**
     * Flipping the label after success makes the next click send the opposite request.
     */
    @IAEvent(E_Event_Biz.E_AttentLiveSuccess)
    public void onAttentLiveSucceed(Integer event, Object[] args) {
        long uid = (Long) args[0];
        if (uid == mUid) {
            mAttent.get().setText(R.string.cancel_attent);
        }
    }

    @IAEvent(E_Event_Biz.E_CancelAttentLiveSuccess)
    public void onCancelAttentLiveSucceed(Integer event, Object[] args) {
        long uid = (Long) args[0];
        if (uid == mUid) {
            mAttent.get().setText(R.string.attent);
        }
    }

    public static UserInfoDialog getInstance() {
        if (mInstance == null) {
            mInstance = new UserInfoDialog();
        }

        return mInstance;
    }

    /**
     * Returns this so it can be chained with showing the dialog. It does not reset the panels or
     * the verification state left from the last showing.
     */
    public UserInfoDialog setUid(long uid, String nickname) {
        mUid = uid;
        name = nickname;
        return this;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Hides the follow button so the next user's profile does not show a stale label before
        // onAttentState arrives.
        mAttent.setVisibility(View.GONE);
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the window's current width and forces the height to screenHeight. This runs on
        // every resume because the window layout is set only once the dialog exists.
        getDialog().getWindow().setLayout(getDialog().getWindow().getAttributes().width, screenHeight);
    }

    @Override
    protected void onInit(Bundle savedInstanceState, boolean firstInstance) {
        super.onInit(savedInstanceState, firstInstance);

        // The placeholder stays until updateMemberPortrait gets a usable entry for mUid.
        mAvatar.get().showDefaultAvatar();
        mNickname.get().setText(name);
        initListenter();

        // Stub, empty-URI and failure cases all fall back to the default portrait, and images fade
        // in over 200 ms. The options are cached in memory and on disc.
        mDisplayImageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.background_default_portrait)
                .showImageForEmptyUri(R.drawable.background_default_portrait)
                .showImageOnFail(R.drawable.background_default_portrait).bitmapConfig(Bitmap.Config.RGB_565)// 设置为RGB565比起默认的ARGB_8888要节省一半的空闲
                .displayer(new FadeInBitmapDisplayer(200)).cacheInMemory().cacheOnDisc().build();

        getDialog().setCanceledOnTouchOutside(true);

        // Each request carries mUid, and the event handlers above match their answers against it.
        Ln.call(E_Interface_Biz.E_im_queryUserFullInfo, mUid);
        Ln.call(E_Interface_Biz.E_infoOfLiveUid, mUid);
        Ln.call(E_Interface_Biz.E_queryAttentState, mUid);
        ImModule.queryUserProtrait(mUid);
    }

    /**
     * For the viewer's own profile, only the chat button is hidden and no listeners are attached,
     * so chat, verification and follow clicks do nothing. The button label is picked once here,
     * but the click checks isBuddy again.
     */
    private void initListenter() {
        if (mUid == Properties.uid.get().intValue()) {
            mTvChat.setVisibility(View.GONE);
        } else {
            if (ImModule.isBuddy(mUid)) {
                mTvChat.get().setText(R.string.send_msg);
            } else {
                mTvChat.get().setText(R.string.add_buddy);
            }
            mTvChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A buddy goes to the recent list, the current channel is left and a chat
                    // opens before the dialog is closed. A non-buddy triggers a verification
                    // query, answered by getBuddyVerify.
                    if (ImModule.isBuddy(mUid)) {
                        ImModule.addUser2RecentList(mUid);
                        YY.send(YSignal.QuitChannel);
                        YY.send(YSignal.EnterChat, mUid, 0);
                        // Runs this class's onDismiss, which hides the follow button before the
                        // base handling.
                        onDismiss(getDialog());
                    } else {
                        Ln.call(E_Interface_Biz.E_im_queryBuddyVerify, mUid);
                    }

                }
            });
            mImVerifyBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearchLayout();
                }
            });
            // The code box is read only while it is visible. Otherwise an empty code value is
            // sent.
            mImVerifyPost.get().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String editstr = mImVerifyEdit.get().getText().toString();
                    String codeVal = "";
                    if (mBuddyVerifyEdit.get().getVisibility() == View.VISIBLE) {
                        codeVal = mBuddyVerifyEdit.get().getText().toString();
                    }
                    // The exp check sends no message text, the question type sends the typed
                    // answer as the message, and every other type sends it as a plain request.
                    // Only the last branch shows the sent tip at once; the acknowledgement toast
                    // comes later from onApplyAddBuddyAck.
                    if (mBuddyVerifyType == TypeInfo.BuddyVerifyType.BuddyVerifyTypeCheckExp) {
                        ImModule.addBuddyByScore(mUid, codeKey, codeVal);
                    } else if (mBuddyVerifyType == TypeInfo.BuddyVerifyType.BuddyVerifyTypeCheckQuestion) {
                        ImModule.addBuddyByQuestion(mUid, questionId, mImVerifyEdit.get().getText().toString(), codeKey, codeVal);
                    } else {
                        ImModule.addBuddyByVerify(mUid, mImVerifyEdit.get().getText().toString(), codeKey, codeVal);
                        YToast.show(getResources().getString(R.string.im_verify_post_success_tip));
                    }
                    // Returns to the profile and clears the message box whatever the branch.
                    showSearchLayout();
                }
            });
            mAttent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current label decides the request: the "attent" text means not yet
                    // followed.
                    if (mAttent.get().getText().toString().equals(getString(R.string.attent))) {
                        Ln.call(E_Interface_Biz.E_attentLive, mUid);
                    } else {
                        Ln.call(E_Interface_Biz.E_cancelAttentLive, mUid);
                    }
                }
            });
        }
    }

    /**
     * Reverses getBuddyVerify's panel swap and empties the message box, but leaves the code box as
     * it is.
     */
    private void showSearchLayout() {
        mLlUserInfo.setVisibility(View.VISIBLE);
        mImVerifyBuddyLayout.setVisibility(View.GONE);
        mImVerifyEdit.get().setText("");
    }

    /**
     * A negative province or city means unset and is skipped. The province value is used as a list
     * index, so province 3 reads the fourth entry. The city is matched by id within that
     * province's list.
     */
    private void getLocation(TypeInfo.UserDetailInfo userDetailInfo) {
        if (userDetailInfo.province >= 0)
            mProvince.get().setText(CityManager.getProvinses(getActivity()).get(userDetailInfo.province).getName());
        if (userDetailInfo.city >= 0) {
            ArrayList<CityManager.Item> citys = CityManager.getCitys(getActivity(), userDetailInfo.province);
            for (CityManager.Item item : citys) {
                if (userDetailInfo.city == item.getId()) {
                    mCity.get().setText(item.getName());
                }
            }
        }
    }

    /**
     * Expects yyyyMMdd, with at least six characters or substring throws. For example "19900512"
     * becomes "1990-05-12", and anything after the sixth character is taken as the day.
     */
    private String getBirthday(String birthdayStr) {
        String year = birthdayStr.substring(0, 4);
        String month = birthdayStr.substring(4, 6);
        String day = birthdayStr.substring(6);
        StringBuilder birthday = new StringBuilder();
        birthday.append(year);
        birthday.append("-");
        birthday.append(month);
        birthday.append("-");
        birthday.append(day);
        return birthday.toString();
    }

    /**
     * Computes floor((sqrt(16*exp+1)+1)/2); the final int cast truncates. For exp 0, base is 1 and
     * the level is (1+1)/2 = 1. For exp 3, base is 49, sqrt is 7, and the level is 4. For exp 1,
     * sqrt(17) is about 4.12, giving 2.56, which truncates to 2.
     */
    private int convertExptoLevel(int exp) {
        int base = exp * 16 + 1;
        int level = (int) ((float) (Math.sqrt(base) + 1) / 2);
        return level;
    }
}
