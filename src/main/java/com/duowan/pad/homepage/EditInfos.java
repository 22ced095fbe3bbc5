/*
 * Profile-editing dialog that loads the user's properties into its fields on init and writes them
 * all back to Properties on Save, before calling the update interface. A new avatar takes its own
 * path: the avatar popup starts the camera or the image picker, and onActivityResult sends the
 * result to cropping. The cropped bitmap then waits in mNewAvatar until Save posts its upload. The
 * province spinner drives the city spinner, and mCityProvinceId records whose cities are loaded.
 * getInstance hands out one shared fragment until onDestroy clears it.
 */
package com.duowan.pad.homepage;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.duowan.Ln;
import com.duowan.pad.R;
import com.duowan.pad.base.CityManager;
import com.duowan.pad.ui.YDialogFragment;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.liveshow.Avatar;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.pad.ui.view.YView;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.util.PortraitUtil;

import java.io.File;
import java.util.Calendar;

@IAFragment(R.layout.homepage_edit_infos)
public class EditInfos extends YDialogFragment implements DatePickerDialog.OnDateSetListener {
	/**
	 * One shared fragment is reused for every open until it is destroyed.
	 */
	private static EditInfos msInstance = null;

	/**
	 * File name under the app's external downloads folder; onInit builds mCameraUri from it, and
	 * that URI is handed to the camera and later sent to cropping.
	 */
	private static final String CAMERA_JPG = "yy_camera.jpg";

	private YView<Spinner> mProvince;
	private YView<Spinner> mCity;
	/**
	 * The province whose cities mCity lists.
	 */
	private int mCityProvinceId;
	private YView<EditText> mSignature;
	private YView<EditText> mNickname;
	private YView<Spinner> mGender;
	private YView<Button> mCancel;
	private YView<Button> mSave;
	private YView<EditText> mBirthday;
	private YView<Avatar> mAvatar;

	private Uri mCameraUri;
	private PopupMenu mAvatarPM;
	private DatePickerDialog mBirthdayDPD;
	/**
	 * Cropped bitmap not yet uploaded; null means the avatar is unchanged. onInit resets it, so a
	 * crop from an earlier, unsaved opening of the dialog is not uploaded.
	 */
	private Bitmap mNewAvatar;

	/**
	 * Lazily creates the shared instance; the same object is returned until onDestroy clears the
	 * static.
	 */
	public static EditInfos getInstance() {
		if (msInstance == null) {
			msInstance = new EditInfos();
		}
		return msInstance;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// picked or shot images go on to cropping
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case StartActivity.REQUEST_GET_IMAGE:
				if (data != null) {
					startCropActivity(data.getData());
				}
				break;

			case StartActivity.REQUEST_CAMERA:
				// The camera result carries no image in data; the shot is read from mCameraUri,
				// the location given to the camera request.
				startCropActivity(mCameraUri);
				break;

			case StartActivity.REQUEST_CROP:
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// The bitmap arrives under the "data" extra because startCropActivity asks
						// for return-data; it is shown at once but only uploaded on Save.
						mNewAvatar = extras.getParcelable("data");
						mAvatar.get().setAvatarBitmap(mNewAvatar);
					}
				}
				break;

			default:
				break;
			}
		}
	}

	private TextWatcher mSignatureTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// Caps the signature at 60 bytes in the platform default charset by keeping the longest
		// prefix, from 20 chars up, that fits. Example: 25 chars of 3 bytes each make 75 bytes; i
		// = 20 gives 60 bytes and is kept, while i = 21 gives 63 and stops the loop, so 20 chars
		// remain. If even the first 20 chars exceed 60 bytes, subSignature stays empty and the
		// field is cleared.
		@Override
		public void afterTextChanged(Editable editable) {
			String signature = editable.toString();

			// check length
			if (signature.getBytes().length > 60) {
				String subSignature = "";
				for (int i = 20; i < signature.length(); i++) {
					String s = signature.substring(0, i);
					if (s.getBytes().length > 60) {
						break;
					}
					subSignature = s;
				}
				signature = subSignature;
			} else {
				return;
			}

			EditText signatureEdit = mSignature.get();
			// The watcher is detached around setText, which would otherwise call afterTextChanged
			// again for the shortened text; the cursor is then put at the end.
			signatureEdit.removeTextChangedListener(mSignatureTextWatcher);
			signatureEdit.setText(signature);
			signatureEdit.setSelection(signature.length());
			signatureEdit.addTextChangedListener(mSignatureTextWatcher);
		}
	};

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// monthOfYear is zero-based, so it is padded below 9 and shown plus one: 8 becomes "09"
		// and 9 becomes "10". The yyyy-MM-dd result is the form that initBirthdayDPD splits and
		// saveInfos strips of dashes.
		String month = new StringBuilder().append(monthOfYear < 9 ? "0" : "").append(monthOfYear + 1).toString();
		String day = new StringBuilder().append(dayOfMonth < 10 ? "0" : "").append(dayOfMonth).toString();

		mBirthday.get().setText(year + "-" + month + "-" + day);
	}

	@Override
	public void onDestroyView() {
		// The popup menu is anchored to the old avatar view, so it is dropped here and rebuilt on
		// the next click. The date picker is bound to the old activity, so it is dropped as well.
		mAvatarPM = null;
		mBirthdayDPD = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Only clears the static while it still points here, so destroying an older instance does
		// not drop a newer shared one.
		if (msInstance == this) {
			msInstance = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onInit(Bundle savedInstanceState, boolean isFirst) {
		super.onInit(savedInstanceState, isFirst);

		mNewAvatar = null;

		// update UI
		updateInfos();

		initListener();

		mCameraUri = Uri.fromFile(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), CAMERA_JPG));

		getDialog().setCanceledOnTouchOutside(true);
	}

	private void initListener() {
		mProvince.get().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// id is the province id, because LocationAdapter returns item ids rather than
				// positions. The cities are rebuilt only for another province, so the first report
				// of the saved province keeps the saved city.
				if ((int) id != mCityProvinceId) {
					setCityAdapter((int) id);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mCity.get().setAdapter(null);
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveInfos();
				dismiss();
			}
		});

		mBirthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Built on first click from the birthday text and then shown, so it opens at the
				// displayed date; onDestroyView drops it and the next click rebuilds it.
				if (mBirthdayDPD == null) {
					initBirthdayDPD();
				}

				mBirthdayDPD.show();
			}
		});

		mAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAvatarPM == null) {
					initAvatarPM();
				}
				mAvatarPM.show();
			}
		});

		EditText signatureEdit = mSignature.get();
		signatureEdit.addTextChangedListener(mSignatureTextWatcher);
	}

	private void startCropActivity(Uri uri) {
		Intent intent = new Intent();
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("return-data", true);

		StartActivity.crop(this, intent);
	}

	private void updateInfos() {
		mAvatar.get().setAvatarUri(Properties.portrait.get());

		mNickname.get().setText(Properties.nickName.get());

		Spinner genderS = mGender.get();
		ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.gender,
				R.layout.homepage_location_item);
		genderAdapter.setDropDownViewResource(R.layout.homepage_location_dropdown_item);
		genderS.setAdapter(genderAdapter);
		// Position 0 is male and any other position female, matching saveInfos, which stores
		// isMale as position == 0.
		if (Properties.isMale.get()) {
			genderS.setSelection(0);
		} else {
			genderS.setSelection(1);
		}

		mSignature.get().setText(Properties.signature.get());

		String birth = Properties.birthday.get();
		String birthText = "";
		// The birthday is stored as digits without dashes; inserting at 4 and then 7 turns
		// "19900512" into "1990-0512" and then "1990-05-12". Values of 7 chars or fewer show an
		// empty field.
		if (birth != null && birth.length() > 7) {
			birthText = new StringBuilder(birth).insert(4, "-").insert(7, "-").toString();
		}
		mBirthday.get().setText(birthText);

		Pair<Integer, Integer> location = Properties.location.get();
		int provinceId = location.first;
		int cityId = location.second;

		setProvinceAdapter();
		Spinner provinceS = mProvince.get();
		LocationAdapter provinceLA = (LocationAdapter) provinceS.getAdapter();
		int provincePosition = provinceLA.getPositionById(provinceId);
		provinceS.setSelection(provincePosition, true);

		// The city list is built here directly so its adapter exists before the saved city is
		// selected; this also sets mCityProvinceId, which the province listener checks.
		setCityAdapter(provinceId);
		Spinner cityS = mCity.get();
		LocationAdapter cityLA = (LocationAdapter) cityS.getAdapter();
		int cityPosition = cityLA.getPositionById(cityId);
		cityS.setSelection(cityPosition);
	}

	private void saveInfos() {
		Properties.nickName.set(mNickname.get().getText().toString());
		int genderIndex = mGender.get().getSelectedItemPosition();
		Properties.isMale.set(genderIndex == 0);

		Properties.signature.set(mSignature.get().getText().toString());

		String birthText = mBirthday.get().getText().toString();
		// Stripping the dashes restores the stored digit form, e.g. "1990-05-12" becomes
		// "19900512"; an empty field saves an empty string.
		Properties.birthday.set(birthText.replace("-", ""));

		// getSelectedItemId gives the province or city id from LocationAdapter.getItemId, not the
		// spinner position.
		int provinceId = (int) mProvince.get().getSelectedItemId();
		int cityId = (int) mCity.get().getSelectedItemId();
		Properties.location.set(new Pair<Integer, Integer>(provinceId, cityId));

		Ln.call(E_Interface_Biz.E_updateMyInfo);

		if (mNewAvatar != null) {
			// The upload is posted rather than run here; the runnable reads mNewAvatar when it
			// runs and clears it after the upload call.
			Ln.post(new Runnable() {

				@Override
				public void run() {
					PortraitUtil.uploadNewAvatarAndUpdate(mNewAvatar);
					mNewAvatar = null;
				}
			});
		}

	}

	private void initBirthdayDPD() {
		// Splitting the yyyy-MM-dd text gives three parts, and an empty field gives fewer.
		String[] birthTexts = TextUtils.split(mBirthday.get().getText().toString(), "-");
		if (birthTexts.length < 3) {
			// no birthday set yet, start from today
			Calendar today = Calendar.getInstance();
			mBirthdayDPD = new DatePickerDialog(getActivity(), this, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
			return;
		}
		// The text holds a one-based month but DatePickerDialog takes a zero-based one, so
		// "1990-05-12" opens at 1990, 4, 12.
		mBirthdayDPD = new DatePickerDialog(getActivity(), this, Integer.valueOf(birthTexts[0]), Integer.valueOf(birthTexts[1]) - 1, Integer.valueOf(birthTexts[2]));
	}

	private void initAvatarPM() {
		mAvatarPM = new PopupMenu(getActivity(), mAvatar.get());
		mAvatarPM.inflate(R.menu.homepage_avatar);
		mAvatarPM.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				mAvatarPM.dismiss();
				switch (item.getItemId()) {
				case R.id.shoot:
					StartActivity.camera(EditInfos.this, mCameraUri);
					break;

				case R.id.local:
					StartActivity.getImage(EditInfos.this);
					break;

				default:
					break;
				}

				return true;
			}
		});
	}

	private void setProvinceAdapter() {
		Spinner provinceS = mProvince.get();
		LocationAdapter adapter = new LocationAdapter();
		adapter.addAll(CityManager.getProvinses(getActivity()));
		provinceS.setAdapter(adapter);
	}

	private void setCityAdapter(int provinceId) {
		LocationAdapter adapter = new LocationAdapter();
		adapter.addAll(CityManager.getCitys(getActivity(), provinceId));
		mCity.get().setAdapter(adapter);
		mCityProvinceId = provinceId;
	}

	/**
	 * Spinner adapter over CityManager items that reports each item's own id as its item id, so
	 * the province listener and saveInfos see province and city ids, not positions.
	 */
	private class LocationAdapter extends ArrayAdapter<CityManager.Item> {
		public LocationAdapter() {
			super(getActivity(), R.layout.homepage_location_item);
			setDropDownViewResource(R.layout.homepage_location_dropdown_item);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).getId();
		}

		/**
		 * Linear search for the given id; returns 0, the first position, when no item matches or
		 * the list is empty, so updateInfos then selects the first entry.
		 */
		public int getPositionById(int id) {
			int count = getCount();

			for (int i = 0; i < count; i++) {
				if (id == (int) getItemId(i)) {
					return i;
				}
			}

			return 0;
		}
	}
}
