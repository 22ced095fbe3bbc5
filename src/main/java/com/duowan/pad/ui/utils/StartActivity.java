/*
 * Static helpers that launch other screens. For a fragment they start camera capture, image
 * picking and cropping. For an activity they open Wi-Fi settings or a browser URL, or show the
 * live room or a recording inside HomePage. Fragment launches return their results through
 * onActivityResult, tagged with the REQUEST_ codes below.
 */
package com.duowan.pad.ui.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.duowan.Ln;
import com.duowan.pad.R;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.ui.PickImageActivity;
import com.duowan.pad.ui.corpimage.CropImageActivity;
import com.duowan.pad.ui.widget.YToast;

public class StartActivity {

	/**
	 * Request codes passed to startActivityForResult, which the caller's onActivityResult uses to
	 * tell results apart.
	 */
	public static final int REQUEST_GET_IMAGE = 1;
	public static final int REQUEST_CAMERA = 2;
	public static final int REQUEST_CROP = 3;
	public static final int REQUEST_QR_CODE_SCAN = 4;
	public static final int REQUEST_FULL_SCREEN_VIDEO = 5;

	public static void camera(final Fragment fragment, Uri output){
		String action = MediaStore.ACTION_IMAGE_CAPTURE;
		// Launches nothing when no app handles image capture. The photo is written to the given
		// output URI.
		if(UIUtils.isIntentAvailable(fragment.getActivity(), action)){
			Intent intent = new Intent(action);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
			fragment.startActivityForResult(intent, REQUEST_CAMERA);
		}
	}

	public static void getImage(final Fragment fragment){
		Intent _intent = new Intent(fragment.getActivity(), PickImageActivity.class);
		// Picker extras: type 1, a single image, and a confirm button labelled with send_msg.
		_intent.putExtra("type", 1);
		_intent.putExtra("confirmAction", fragment.getString(R.string.send_msg));
		_intent.putExtra("count", 1);
		fragment.startActivityForResult(_intent, REQUEST_GET_IMAGE);
	}

	/**
	 * Changes the caller's own intent to the system crop action. If starting it throws, the in-app
	 * CropImageActivity crops the same image data to 320 by 320.
	 */
	public static void crop(final Fragment fragment, Intent intent){
		String action = "com.android.camera.action.CROP";
		try{
			intent.setAction(action);
            fragment.startActivityForResult(intent, REQUEST_CROP);
		}catch(Exception e){
            Intent intentCrop = new Intent(fragment.getActivity(), CropImageActivity.class);
            intentCrop.setDataAndType(intent.getData(), "image/*");
			intentCrop.putExtra("outputX", 320);
			intentCrop.putExtra("outputY", 320);
            fragment.startActivityForResult(intentCrop, REQUEST_CROP);
		}
	}

	public static void wifiSetting(final Activity activity){
		activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	public static void web(final Activity activity, final String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
	}

	public static void channel(final Activity activity, long sid, long subSid, String thumb) {
		// Same as the five-argument form with a null name.
		channel(activity, sid, subSid, thumb, null);
	}

	/**
	 * Returns false without acting when offline or when the activity is not HomePage. Otherwise it
	 * returns what displayRecordView returns.
	 */
	public static boolean record(final Activity activity, String url, String programId, String thumb, int duration) {
		if(Ln.isNetworkAvailable() && activity instanceof HomePage){
			return ((HomePage)activity).displayRecordView(url, programId, thumb, duration);
		}
		return false;
	}

	public static void channel(final Activity activity, long sid, long subSid, String thumb, String name) {
		if (Ln.isNetworkAvailable()) {
			// Offline shows a toast. Online, but outside HomePage, it does nothing.
			if( activity instanceof HomePage){
				((HomePage)activity).displayLiveroomView(sid, subSid, thumb, name);
				int sessionId = subSid == 0 ? (int)sid : (int)subSid;
			}
		} else {
			YToast.show(R.string.network_unavailable_cannot_channel);
		}
	}
}
