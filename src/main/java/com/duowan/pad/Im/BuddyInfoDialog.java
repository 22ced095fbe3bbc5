/*
 * Shows one user's profile in a dialog. The caller picks the user by calling setUid on the shared
 * instance from getInstance, and onInit then fills in the nickname, shows a default avatar and
 * sends four queries keyed by that uid. Replies come back as annotated events, and each handler
 * ignores any reply whose uid is not mUid, so data for other users never reaches these views. The
 * uid and name survive recreation through the saved-instance bundle. The attention button stays
 * hidden until the attention-state reply arrives, and a click on it sends a follow or unfollow
 * call chosen from its current label.
 */
package com.duowan.pad.Im;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.pad.R;
import com.duowan.pad.base.CityManager;
import com.duowan.pad.ui.YDialogFragment;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.liveshow.Avatar;
import com.duowan.pad.ui.view.YView;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.im.ImModule;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.List;

//CHECKSTYLE:OFF
/**
 * 好友资料框
 */
@IAFragment(R.layout.dialog_buddy_info)
public class BuddyInfoDialog extends YDialogFragment {
	private long mUid = 0;
	private String name = null;
	/**
	 * Shared across getInstance calls; onDestroy clears it only when this instance is the one
	 * stored, so a newer instance is not dropped.
	 */
	private static BuddyInfoDialog mInstance = null;
	private YView<Avatar> mAvatar;
	private YView<TextView> mPersonalInfoLevel;
	private YView<TextView> mImid;
	private YView<TextView> mNickname;
	private YView<TextView> mSignature;
	private YView<TextView> mName;
	private YView<TextView> mPersonalInfoFans;
	private YView<TextView> mPersonalInfoFlower;
	private YView<TextView> mGender;
	private YView<TextView> mPersonalInfoScore;
	private YView<TextView> mCity;
	private YView<TextView> mProvince;
	private YView<TextView> mBirthday;
	private YView<TextView> mAttent;

	@IAEvent(E_Event_Biz.E_Channel_InfoOfLiveUid)
	public void infoOfLiveUid(Integer evt, Object[] args) {
		long uid = (Long) args[0];
		// Skips replies for other users and replies that arrive after the fragment has left its
		// activity, because getString needs an attached context.
		if (uid != mUid || getActivity() == null) {
			return;
		}
		// The counts arrive already as strings and go into the format resources unchanged.
		String fansCount = (String) args[1];
		String flowerCount = (String) args[2];
		mPersonalInfoFans.get().setText(getString(R.string.format_fans, fansCount));
		mPersonalInfoFlower.get().setText(getString(R.string.format_flower, flowerCount));
	}

	@IAEvent(E_Event_Biz.E_IM_ApplyBuddyInfo)
	public void onUserDetail(Integer evt, Object[] args) {
		TypeInfo.UserDetailInfo userDetailInfo = (TypeInfo.UserDetailInfo) args[0];
		TypeInfo.UserInfo userInfo = userDetailInfo.userInfo;
		if (mUid == userInfo.baseInfo.uid && getActivity() != null) {
			mName.get().setText(userDetailInfo.userInfo.baseInfo.nick);
			mImid.get().setText(getString(R.string.format_imid, String.valueOf(userDetailInfo.userInfo.imId)));
			mPersonalInfoScore.get().setText(getString(R.string.format_score, userDetailInfo.userInfo.exp));
			// The level comes from the experience value cast to int; see convertExptoLevel for the
			// formula.
			mPersonalInfoLevel.get().setText(getString(R.string.format_level, convertExptoLevel((int) userDetailInfo.userInfo.exp)));
			mNickname.get().setText(userDetailInfo.userInfo.baseInfo.nick);
			mSignature.get().setText(userDetailInfo.userInfo.signature);
			// Any gender other than MALE is shown as female.
			mGender.get().setText(userDetailInfo.userInfo.baseInfo.gender == TypeInfo.Gender.MALE ? getResources().getText(R.string.male) : getResources().getText(R.string.female));
			String age = getBirthday(userDetailInfo.birthday);
			mBirthday.get().setText(age);
			getLocation(userDetailInfo);
		}
	}

	@IAEvent(E_Event_Biz.E_IM_GetBuddyPortraitList)
	public void updateMemberPortrait(Integer evt, Object[] args) {
		@SuppressWarnings("unchecked")
		List<TypeInfo.UserPortrait> userPortraits = (List<TypeInfo.UserPortrait>) args[0];
		// The list may hold portraits for several users. Only entries for mUid with a nonzero
		// portrait id or a nonempty URL replace the avatar, so an empty entry keeps the default
		// shown by onInit.
		for (TypeInfo.UserPortrait userPortrait : userPortraits) {
			if (mUid == userPortrait.uid) {
				if (userPortrait.valueID != 0 || !userPortrait.portraitUrl.isEmpty()) {
					mAvatar.get().setAvatar(userPortrait.valueID, userPortrait.portraitUrl);
				}
			}
		}
	}

	@IAEvent(E_Event_Biz.E_AttentState)
	public void onAttentState(Integer evt, Object[] args) {
		long uid = (Long) args[0];
		boolean attented = (Boolean) args[1];
		if (uid == mUid) {
			// The button offers the opposite of the current state, so a user who is already
			// followed sees the cancel label.
			int i = attented ? R.string.cancel_attent : R.string.attent;
			mAttent.setVisibility(View.VISIBLE);
			mAttent.get().setText(i);
		}
	}

	@IAEvent(E_Event_Biz.E_AttentLiveSuccess)
	public void onAttentLiveSucceed(Integer evt, Object[] args) {
		long uid = (Long) args[0];
		if (uid == mUid) {
			mAttent.get().setText(R.string.cancel_attent);
		}
	}

	@IAEvent(E_Event_Biz.E_CancelAttentLiveSuccess)
	public void onCancelAttentLiveSucceed(Integer evt, Object[] args) {
		long uid = (Long) args[0];
		if (uid == mUid) {
			mAttent.get().setText(R.string.attent);
		}
	}

	public static BuddyInfoDialog getInstance() {
		if (mInstance == null) {
			mInstance = new BuddyInfoDialog();
		}
		return mInstance;
	}

	/**
	 * Must run before the dialog is shown, because onInit reads mUid and name to fill the nickname
	 * and build its queries; returns this for chaining.
	 */
	public BuddyInfoDialog setUid(long uid, String name) {
		mUid = uid;
		this.name = name;
		return this;
	}

	private static final String KEY_UID = "buddy_info_uid";
	private static final String KEY_NAME = "buddy_info_name";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Saved values override whatever setUid stored, so a recreated dialog keeps showing
			// the same user.
			mUid = savedInstanceState.getLong(KEY_UID, mUid);
			name = savedInstanceState.getString(KEY_NAME);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(KEY_UID, mUid);
		outState.putString(KEY_NAME, name);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mInstance == this) {
			mInstance = null;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Hidden again so that a later showing of the shared instance shows no stale label before
		// the new attention state arrives.
		mAttent.setVisibility(View.GONE);
		super.onDismiss(dialog);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the window's current width and sets its height to screenHeight.
		getDialog().getWindow().setLayout(getDialog().getWindow().getAttributes().width, screenHeight);
	}

	@Override
	protected void onInit(Bundle savedInstanceState, boolean isFirst) {
		super.onInit(savedInstanceState, isFirst);
		mAvatar.get().showDefaultAvatar();
		mNickname.get().setText(name);
		getDialog().setCanceledOnTouchOutside(true);
		// Each reply to these queries is delivered to the matching event handler above, and no
		// handler depends on another having run first.
		Ln.call(E_Interface_Biz.E_im_queryUserFullInfo, mUid);
		Ln.call(E_Interface_Biz.E_infoOfLiveUid, mUid);
		ImModule.queryUserProtrait(mUid);
		Ln.call(E_Interface_Biz.E_queryAttentState, mUid);
		mAttent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action is chosen by comparing the visible label with the follow string, so
				// the label is the only record of the attention state here.
				if (mAttent.get().getText().toString().equals(getString(R.string.attent))) {
					Ln.call(E_Interface_Biz.E_attentLive, mUid);
				} else {
					Ln.call(E_Interface_Biz.E_cancelAttentLive, mUid);
				}
			}
		});
	}

	private void getLocation(TypeInfo.UserDetailInfo userDetailInfo) {
		// The province value is used as a position in the province list, while the city value is
		// matched against item ids. A negative value leaves that field unchanged.
		if (userDetailInfo.province >= 0) {
			mProvince.get().setText(CityManager.getProvinses(getActivity()).get(userDetailInfo.province).getName());
		}
		if (userDetailInfo.city >= 0) {
			ArrayList<CityManager.Item> citys = CityManager.getCitys(getActivity(), userDetailInfo.province);
			for (CityManager.Item item : citys) {
				if (userDetailInfo.city == (item.getId()))
					mCity.get().setText(item.getName());
			}
		}
	}

	/**
	 * Expects yyyyMMdd-style text: for example, 19900512 becomes 1990-05-12. Everything after the
	 * sixth character is taken as the day, and text shorter than six characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getBirthday(String birthday) {
		String year = birthday.substring(0, 4);
		String month = birthday.substring(4, 6);
		String day = birthday.substring(6);
		return year + "-" + month + "-" + day;
	}

	/**
	 * The level is floor((sqrt(16 * exp + 1) + 1) / 2), so level n starts at exp = n(n-1)/4. For
	 * example, exp 0 gives level 1, exp 1 gives f = 17 and about 2.56, so level 2, and exp 3 gives
	 * f = 49, root 7, level 4.
	 */
	private int convertExptoLevel(int exp) {
		int f = 8 * 2 * exp + 1;
		return (int) ((float) ((Math.sqrt(f) + 1) / 2));
	}
}
