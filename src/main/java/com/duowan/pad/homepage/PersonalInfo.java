/*
 * Shows the current user's profile from Properties in a dialog, lets them edit nickname, gender,
 * birthday, province and city, signature and avatar, and writes the edits back when Save is
 * pressed. onInit fills every widget through updateInfos and then wires the listeners; saveInfos
 * reads the widgets back into Properties and calls E_updateMyInfo. A new avatar goes from camera
 * or gallery, through the crop activity, into mNewAvatar, and is uploaded only on save. The
 * province spinner drives the city spinner through setCityAdapter. Birthdays are stored as
 * yyyyMMdd and shown as yyyy-MM-dd.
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
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.bind.Binding;
import com.duowan.ark.def.E_Property;
import com.duowan.ark.util.FP;
import com.duowan.pad.LiveShowApp;
import com.duowan.pad.R;
import com.duowan.pad.base.CityManager;
import com.duowan.pad.base.E_Property_LiveShow;
import com.duowan.pad.base.communication.YData;
import com.duowan.pad.base.utils.YPay;
import com.duowan.pad.ui.YDialogFragment;
import com.duowan.pad.ui.annotation.IABinding;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.annotation.IAYData;
import com.duowan.pad.ui.liveshow.Avatar;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.pad.ui.utils.UIUtils;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.def.E_DependencyProperty_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.util.PortraitUtil;

import java.io.File;

@IAFragment(R.layout.homepage_personal_info)
public class PersonalInfo extends YDialogFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * One shared dialog instance, created on the first getInstance call and returned by every
     * later call.
     */
    private static PersonalInfo msInstance;
    /**
     * Fallback birthday in the stored yyyyMMdd form, used when the saved birthday has fewer than 8
     * characters.
     */
    private static final String DEFAULT_BIRTHDAY = "19900101";
    /**
     * File name of the camera output inside the app's external downloads directory; see
     * mCameraUri.
     */
    private static final String CAMERA_JPG = "yy_camera.jpg";

    private YView<Avatar> mAvatar;
    private YView<EditText> mNickname;
    private YView<Spinner> mGender;
    private YView<EditText> mBirthday;
    private YView<Spinner> mProvince;
    private YView<Spinner> mCity;
    /** The province whose cities mCity lists. */
    private int mCityProvinceId;
    private YView<EditText> mSignature;

    @IABinding(value = E_DependencyProperty_Biz.E_Property_UserImid, dstProp = E_Property.E_TextView_Text, format = R.string.format_imid)
    private YView<TextView> mImid;
    @IABinding(value = E_DependencyProperty_Biz.E_Property_UserFlower, dstProp = E_Property.E_TextView_Text, format = R.string.format_flower)
    private YView<TextView> mPersonalInfoFlower;
    @IABinding(value = E_DependencyProperty_Biz.E_Property_UserName, dstProp = E_Property.E_TextView_Text)
    private YView<TextView> mName;
    private YView<TextView> mPersonalInfoScore;
    private YView<TextView> mPersonalInfoLevel;
    private YView<TextView> mPersonalInfoBalance;

    private YView<TextView> mSave;

    private DatePickerDialog mBirthdayDPD;
    private PopupMenu mAvatarPM;
    /**
     * Points at CAMERA_JPG. The camera writes the photo there, and the REQUEST_CAMERA result crops
     * that same file.
     */
    private Uri mCameraUri;

    /** 新头像 */
    private Bitmap mNewAvatar;

    /**
     * Lazy creation with no locking, so the same fragment object is reused each time the dialog is
     * opened.
     */
    public static PersonalInfo getInstance() {
        if (msInstance == null) {
            msInstance = new PersonalInfo();
        }
        return msInstance;
    }

    /**
     * Overwrites the balance line, which updateInfos first sets to 0, with the value delivered for
     * YData.Balance.
     */
    @IAYData(YData.Balance)
    public void setBalance(final YData dataKey, final Object value, final Object extra) {
        UIUtils.setTextViewText(mPersonalInfoBalance.get(), R.string.format_balance, value);
    }

    @Override
    protected void onInit(final Bundle savedInstanceState, final boolean created) {
        super.onInit(savedInstanceState, created);

        // Keeps the avatar view's uri bound to Properties.portrait, so a portrait change made
        // after upload shows without reloading.
        Binding.register(mAvatar.get(), E_Property_LiveShow.E_Avatar_Uri, Properties.portrait);

        // Widgets are filled before the listeners are attached, so setting the initial spinner
        // selections and signature text does not go through the handlers wired here.
        updateInfos();
        initListener();
        mCameraUri = Uri.fromFile(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), CAMERA_JPG));

        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the window's current width and stretches it to screenHeight, which comes from the
        // base dialog class.
        getDialog().getWindow().setLayout(getDialog().getWindow().getAttributes().width, screenHeight);
        YPay.queryBalance();
        // The uid is narrowed to int and then widened to long for the E_infoOfLiveUid call.
        Ln.call(E_Interface_Biz.E_infoOfLiveUid, (long) Properties.uid.get().intValue());
    }

    @Override
    public void onDestroyView() {
        // The popup menu and date dialog are built against the current activity, so they are
        // dropped here and built again on the next click after the view returns.
        mAvatarPM = null;
        mBirthdayDPD = null;
        Activity activity = getActivity();
        if (activity instanceof HomePage) {
            ((HomePage) activity).hideShadeView();
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so the shown avatar and mNewAvatar keep their
        // earlier values.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case StartActivity.REQUEST_CAMERA : // take photo
                    startCropActivity(mCameraUri);
                    break;
                case StartActivity.REQUEST_GET_IMAGE: // select image
                    if (data != null) {
                        // The gallery picker returns a file path in the "selectPhoto" extra, not a
                        // content uri; it is wrapped as a file uri for cropping.
                        Uri uri = Uri.fromFile(new File(data.getStringExtra("selectPhoto")));
                        startCropActivity(uri);
                    }
                    break;
                case StartActivity.REQUEST_CROP: // crop result
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // With "return-data" set in startCropActivity, the cropped bitmap
                            // comes back inline under "data". It is only shown here and kept until
                            // saveInfos uploads it.
                            mNewAvatar = extras.getParcelable("data");
                            if (mAvatar != null && mAvatar.get() != null) {
                                mAvatar.get().setAvatarBitmap(mNewAvatar);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    //@formatter:off
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based: 8 becomes "09" and 11 becomes "12". The day is padded the
        // same way, so the text always has the yyyy-MM-dd form that initBirthdayDPD splits.
        String month = (monthOfYear < 9 ? "0" : "") + (monthOfYear + 1);
        String day = (dayOfMonth < 10 ? "0" : "") + dayOfMonth;
        mBirthday.get().setText(year + "-" + month + "-" + day);
    }

    private void initListener() {
        mProvince.get().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // id is the CityManager province id from LocationAdapter.getItemId, not the list
                // position. The cities are rebuilt only for another province, so the first report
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

        mBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first click initBirthdayDPD both builds and shows the dialog. If the text
                // cannot be parsed, the field stays null and the next click tries again.
                if (mBirthdayDPD == null) {
                    initBirthdayDPD();
                } else {
                    mBirthdayDPD.show();
                }
            }
        });

        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built once per view and reused. It is shown through
                // LiveShowApp.runAsync, not directly in the click.
                if (mAvatarPM == null) {
                    initAvatarPM();
                }

                LiveShowApp.runAsync(new Runnable(){
                    @Override
                    public void run() {
                        mAvatarPM.show();
                    }
                    
                });
            }
        });

        mNickname.get().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;

                // Only the Done action is consumed; it hides the keyboard. Other actions return
                // false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    UIUtils.hideKeyboard(mNickname.get());

                    result = true;
                }

                return result;
            }
        });

        mSignature.get().addTextChangedListener(mSignatureTextWatcher);

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: a nickname that is empty after trimming, then network
                // availability, then the save itself. Only a save whose E_updateMyInfo call
                // returns true dismisses the dialog.
                if (FP.empty(mNickname.get().getText().toString().trim())) {
                    YToast.show(R.string.nickname_null);
                } else {
                    if (Ln.isNetworkAvailable()) {
                        if (saveInfos()) {
                            YToast.show(R.string.infos_saved);
                            onDismiss(getDialog());
                        } else {
                            YToast.show(R.string.infos_save_error);
                        }
                    } else {
                        YToast.show(R.string.livecast_no_network);
                    }
                }
            }
        });
    }

    /**
     * Asks for a square crop, 1:1, scaled to 320 by 320 JPEG, with the bitmap returned in the
     * result intent instead of written to a file.
     */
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

    /** 更新各种信息 */
    private void updateInfos() {
        // Loads every field from Properties. The balance starts at 0 and the level is derived from
        // the score.
        mAvatar.get().setAvatarUri(Properties.portrait.get());
        mNickname.get().setText(Properties.nickName.get());
        UIUtils.setTextViewText(mPersonalInfoBalance.get(), R.string.format_balance, 0);
        UIUtils.setTextViewText(mPersonalInfoScore.get(), R.string.format_score,
                Properties.score.get());
        UIUtils.setTextViewText(mPersonalInfoLevel.get(), R.string.format_level,
                convertExptoLevel(Properties.score.get().intValue()));

        Spinner genderS = mGender.get();
        ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(getActivity(),
                R.array.gender, R.layout.homepage_location_item);
        aa.setDropDownViewResource(R.layout.homepage_location_dropdown_item);
        genderS.setAdapter(aa);
        // Gender position 0 means male and 1 otherwise. saveInfos maps the position back the same
        // way.
        if (Properties.isMale.get()) {
            genderS.setSelection(0);
        } else {
            genderS.setSelection(1);
        }

        mSignature.get().setText(Properties.signature.get());

        String birthText;
        String birth = Properties.birthday.get();

        // A stored "19900101" gains a dash at index 4 ("1990-0101") and then at index 7, the index
        // taken after the first insert, giving "1990-01-01".
        if (birth != null && birth.length() > 7) {
            birthText = new StringBuilder(birth).insert(4, "-").insert(7, "-").toString();
        } else {
            birthText = new StringBuilder(PersonalInfo.DEFAULT_BIRTHDAY).insert(4, "-").insert(7,
                    "-").toString();
        }

        mBirthday.get().setText(birthText);

        // location holds (province id, city id) as CityManager ids, not spinner positions.
        Pair<Integer, Integer> location = Properties.location.get();
        int provinceId = location.first;
        int cityId = location.second;

        setProvinceAdapter();
        Spinner provinceS = mProvince.get();
        LocationAdapter provinceLA = (LocationAdapter) provinceS.getAdapter();
        // Passing true to setSelection animates the change. An id that is not in the list falls
        // back to position 0, because getPositionById returns 0.
        if (provinceLA.getCount() > 0) {
            int provincePosition = provinceLA.getPositionById(provinceId);
            provinceS.setSelection(provincePosition, true);
        }

        // The cities are built here directly, which sets mCityProvinceId. The later selection
        // report for this province is then skipped by the listener, so the saved city stays
        // selected.
        setCityAdapter(provinceId);
        Spinner cityS = mCity.get();
        LocationAdapter cityLA = (LocationAdapter) cityS.getAdapter();
        if (cityLA.getCount() > 0) {
            int cityPosition = cityLA.getPositionById(cityId);
            cityS.setSelection(cityPosition);
        }
    }

    /** 保存各种信息 */
    private boolean saveInfos() {
        // Each widget is read only when its view exists; otherwise the value already in Properties
        // is kept.
        Properties.nickName
                .set(mNickname != null && mNickname.get() != null ? mNickname.get().getText()
                        .toString() : Properties.nickName.get());

        if (mGender != null && mGender.get() != null) {
            int genderIndex = mGender.get().getSelectedItemPosition();
            Properties.isMale.set(genderIndex == 0);
        }

        Properties.signature
                .set(mSignature != null && mSignature.get() != null ? mSignature.get().getText()
                        .toString() : Properties.signature.get());

        if (mBirthday != null && mBirthday.get() != null) {
            String birthText = mBirthday.get().getText().toString();
            // Removes the dashes to turn the shown yyyy-MM-dd back into the stored yyyyMMdd.
            Properties.birthday.set(birthText.replace("-", ""));
        }

        if (mProvince != null && mProvince.get() != null && mCity != null && mCity.get() != null) {
            // getSelectedItemId goes through LocationAdapter.getItemId, so these are CityManager
            // ids, matching what updateInfos reads from location.
            int provinceId = (int) mProvince.get().getSelectedItemId();
            int cityId = (int) mCity.get().getSelectedItemId();
            Properties.location.set(new Pair<Integer, Integer>(provinceId, cityId));
        }

        // The upload is posted rather than run inline, and mNewAvatar is cleared only after it
        // runs. The boolean returned below reflects the profile update alone, not the avatar
        // upload.
        if (mNewAvatar != null) {
            Ln.post(new Runnable() {
                @Override
                public void run() {
                    PortraitUtil.uploadNewAvatarAndUpdate(mNewAvatar);
                    mNewAvatar = null;
                }
            });
        }

        // The result of the E_updateMyInfo call is cast to Boolean and decides which toast the
        // Save click shows.
        return (Boolean) Ln.call(E_Interface_Biz.E_updateMyInfo);
    }

    /** 设置生日选择对话框初始时间 */
    private void initBirthdayDPD() {
        // Expects yyyy-MM-dd. The month is reduced by 1 because DatePickerDialog months are
        // zero-based, and the max date stops picking a day after now.
        String[] birthTexts = TextUtils.split(mBirthday.get().getText().toString(), "-");
        if (birthTexts != null && birthTexts.length >= 3) {
            mBirthdayDPD = new DatePickerDialog(getActivity(), this,
                    Integer.valueOf(birthTexts[0]),
                    Integer.valueOf(birthTexts[1]) - 1,
                    Integer.valueOf(birthTexts[2]));
            mBirthdayDPD.getDatePicker().setMaxDate(System.currentTimeMillis());
            mBirthdayDPD.show();
        }
    }

    /** 初始化头像菜单（拍摄和从本地获取） */
    private void initAvatarPM() {
        mAvatarPM = new PopupMenu(getActivity(), mAvatar.get());
        mAvatarPM.inflate(R.menu.homepage_avatar);
        mAvatarPM.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The menu is dismissed before either activity starts. The results come back
                // through onActivityResult as REQUEST_CAMERA or REQUEST_GET_IMAGE.
                mAvatarPM.dismiss();

            switch (item.getItemId()) {
                case R.id.shoot :
                    StartActivity.camera(PersonalInfo.this, mCameraUri);
                    break;
                case R.id.local :
                    StartActivity.getImage(PersonalInfo.this);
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

    /**
     * A province id of -1 is treated as 0. The id actually used is recorded in mCityProvinceId,
     * which the province listener compares against.
     */
    private void setCityAdapter(int provinceId) {
        LocationAdapter adapter = new LocationAdapter();
        provinceId = provinceId == -1 ? 0 : provinceId;
        adapter.addAll(CityManager.getCitys(getActivity(), provinceId));
        mCity.get().setAdapter(adapter);
        mCityProvinceId = provinceId;
    }

    /** 根据经验值换算等级 */
    private int convertExptoLevel(final int exp) {
        // Returns (sqrt(16 * exp + 1) + 1) / 2, truncated. For example exp 0 gives value 1, so (1
        // + 1) / 2 = 1; exp 5 gives value 81, so (9 + 1) / 2 = 5; exp 3 gives value 49, so (7 + 1)
        // / 2 = 4.
        int value = (exp * 16) + 1;
        return (int) ((float) (Math.sqrt(value) + 1) / 2);
    }

    /**
     * Lists CityManager items and reports each item's own id as the row id, so spinners expose
     * location ids instead of positions.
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
         * Scans linearly for the first item with the given id. It returns 0 when nothing matches
         * or the list is empty.
         */
        public int getPositionById(int id) {
            int position = 0;
            int count = getCount();
            for (int i = 0; i < count; i++) {
                if (id == (int)getItemId(i)) {
                    position = i;
                    break;
                }
            }
            return position;
        }
    }

    /**
     * Limits the signature to 60 bytes in the platform default encoding. It cuts the text back and
     * restores the cursor to where it was before the edit.
     */
    private TextWatcher mSignatureTextWatcher = new TextWatcher() {
            int preLength = 0;
        int location = 0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records the cursor position before the change. afterTextChanged puts the cursor
                // back there when it has to cut the text.
                preLength = s.length();
                EditText signatureEdit = null;
                signatureEdit = mSignature.get();
                if (signatureEdit != null) {
            location = mSignature.get().getSelectionStart();
            }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        @Override
            public void afterTextChanged(Editable s) {
            String signature = s.toString();
            // Tries prefixes from 20 characters up to one less than the full length, and keeps the
            // longest whose encoding is at most 60 bytes. Counting bytes, not characters, means
            // multi-byte characters use up the limit faster.
            if (signature.getBytes().length > 60) {
                String str = "";
                for (int i = 20; i < signature.length(); i++) {
                    String temp = signature.substring(0, i);
                    if (temp.getBytes().length > 60) {
                        break;
                    } else {
                        str = temp;
                    }
                }
                signature = str;
            }
            // The text is replaced only when it was actually shortened. The setText call runs this
            // watcher again, but the shortened text already fits, so it is left as is the second
            // time.
            if (s.length() > signature.length()) {
                int cursor = location;
                EditText sign = mSignature.get();
                sign.setText(signature);
                Editable etable = sign.getText();
                Selection.setSelection(etable, cursor);
            }
            }
    };
    // @formatter:on
}
