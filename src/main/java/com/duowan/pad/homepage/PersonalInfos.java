/*
 * Profile summary fragment: onInit binds the nickname and avatar views to Properties, while
 * annotations bind gender, signature, flowers and fans. Annotations also deliver balance updates
 * to setBalance and location changes to setLocation. The location line is built by updateLocation
 * from the saved province and city ids, and both the Edit button and the edit area open the shared
 * EditInfos dialog.
 */
package com.duowan.pad.homepage;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.ark.bind.Binding;
import com.duowan.ark.def.E_Property;
import com.duowan.pad.R;
import com.duowan.pad.base.CityManager;
import com.duowan.pad.base.E_Property_LiveShow;
import com.duowan.pad.base.communication.YData;
import com.duowan.pad.base.utils.YPay;
import com.duowan.pad.ui.YFragment;
import com.duowan.pad.ui.annotation.IABinding;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.annotation.IAYData;
import com.duowan.pad.ui.annotation.IAYView;
import com.duowan.pad.ui.liveshow.Avatar;
import com.duowan.pad.ui.utils.UIUtils;
import com.duowan.pad.ui.view.YView;
import com.duowan.sdk.def.E_DependencyProperty_Biz;
import com.duowan.sdk.def.Properties;

import java.util.ArrayList;

@IAFragment(R.layout.homepage_personal_infos)
public class PersonalInfos extends YFragment {
	private YView<Button> mEdit;
	private YView<RelativeLayout> mEditArea;
	private YView<TextView> mName;
	@IAYView(selected = E_DependencyProperty_Biz.E_Property_UserIsMale)
	private YView<ImageView> mGender;
	@IABinding(value = E_DependencyProperty_Biz.E_Property_UserSignature, dstProp = E_Property.E_TextView_Text, format = R.string.format_signature)
	private YView<TextView> mSignature;
	private YView<TextView> mDetails;
	@IABinding(value = E_DependencyProperty_Biz.E_Property_UserFlower, dstProp = E_Property.E_TextView_Text, format = R.string.format_flower)
	private YView<TextView> mFlower;
	@IABinding(value = E_DependencyProperty_Biz.E_Property_UserFans, dstProp = E_Property.E_TextView_Text, format = R.string.format_fans)
	private YView<TextView> mFans;
	private YView<Avatar> mAvatar;
	private YView<TextView> mBalance;

	@IAYData(YData.Balance)
	public void setBalance(YData data, Object newValue, Object oldValue) {
		// The new balance fills the format_balance string; oldValue is not used.
		UIUtils.setTextViewText(mBalance.get(), R.string.format_balance, new Object[]{newValue});
	}

	@IABinding(E_DependencyProperty_Biz.E_Property_UserLocation)
	public void setLocation(Pair<Integer, Integer> location) {
		// Property changes arrive here; onInit also calls updateLocation with the current value
		// directly.
		updateLocation(location);
	}

	private View.OnClickListener toEditInfoListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Shows the single EditInfos instance from getInstance, tagged "editInfos".
			EditInfos.getInstance().show(getFragmentManager(), "editInfos");
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		YPay.queryBalance();
	}

	@Override
	protected void onInit(Bundle savedInstanceState, boolean isFirst) {
		super.onInit(savedInstanceState, isFirst);

		Binding.register(mName.get(), E_Property.E_TextView_Text, Properties.nickName);
		Binding.register(mAvatar.get(), E_Property_LiveShow.E_Avatar_Uri, Properties.portrait);

		mEdit.setOnClickListener(toEditInfoListener);
		mEditArea.setOnClickListener(toEditInfoListener);

		Pair<Integer, Integer> location = Properties.location.get();
		updateLocation(location);
	}

	/**
	 * provinceId indexes the province list directly, taking province ids as list positions; an id
	 * outside the list or an empty city list leaves the text as it was.
	 */
	private void updateLocation(Pair<Integer, Integer> location) {
		int provinceId = location.first;
		int cityId = location.second;

		ArrayList<CityManager.Item> provinces = CityManager.getProvinses(getActivity());
		if (provinces == null || provinceId < 0 || provinceId >= provinces.size()) { return; }
		String province = provinces.get(provinceId).getName();

		ArrayList<CityManager.Item> cities = CityManager.getCitys(getActivity(), provinceId);
		if (cities == null || cities.isEmpty()) { return; }
		// The last city's id serves as the upper bound for cityId: with ids 0 to 14, cityId 20
		// returns before the text is set.
		int maxCityId = cities.get(cities.size() - 1).getId();
		String cityName = null;
		if (cities == null || cityId < 0 || cityId > maxCityId) { return; }
		for (CityManager.Item cityItem : cities) {
			if (cityItem.getId() == cityId) {
				cityName = cityItem.getName();
				break;
			}
		}

		// Joins the province and city names with a dot, as in "A.B".
		mDetails.get().setText(String.format("%s.%s", province, cityName));
	}
}
