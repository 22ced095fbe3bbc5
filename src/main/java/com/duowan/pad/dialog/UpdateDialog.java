/*
 * Presents the result of an update check in one shared dialog and acts on the user's choice.
 * getInstance rebuilds the dialog when the context changes and records whether the device counts
 * as mobile. showUpdateResult shows the dialog, hands the result to UpdateView and shrinks the
 * view when its content is taller than a default. The close and no-remind buttons both report
 * E_updateIgnore and store the current time under "time" in the "updateconfig" preferences, while
 * update-now starts the download and stores "0" there.
 */
package com.duowan.pad.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.duowan.Ln;
import com.duowan.ark.util.DeviceUtil;
import com.duowan.pad.LiveShowApp;
import com.duowan.pad.R;
import com.duowan.pad.dialog.view.UpdateView;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.net.UpdateModule;
import com.yy.androidlib.util.logging.Logger;

import java.lang.ref.WeakReference;

/**
 * 升级对话框
 */
public class UpdateDialog extends Dialog {

	/**
	 * Shared dialog, replaced whenever a different or collected context asks for one; the old one
	 * is closed first.
	 */
	private static UpdateDialog mInstance = null;
	private UpdateView mUpdateView = null;
	private WeakReference<Context> mBaseContext;
	
	private boolean mIsSmallScreen = false;
	
	private UpdateDialog(Context context) {
		super(context);
		mBaseContext = new WeakReference<Context>(context);
		
		init();
	}

	public static UpdateDialog getInstance(Context context) {
		if (mInstance == null || mInstance.mBaseContext == null || mInstance.mBaseContext.get() != context) {
			close();
			mInstance = new UpdateDialog(context);
		}
		// Recomputed on every call, including when the cached dialog is reused.
		mInstance.mIsSmallScreen = DeviceUtil.isMobile(context);
		return mInstance;
	}

	public static void close() {
		if (mInstance != null && mInstance.isShowing()) {
			mInstance.dismiss();
		}
	}

	public static void showDialog() {
		// Shows the dialog only when one exists and is hidden, and closes any open login dialog
		// before showing it.
		if (mInstance != null && !mInstance.isShowing()) {
			LoginDialog.close();
			mInstance.show();
		}
	}

	public void showUpdateResult(UpdateModule.UpdateResult result, String updateInfo) {
		// The static call shows the shared instance, which is normally this one; sizing below
		// works on this dialog's own view either way.
		UpdateDialog.showDialog();
		Logger.debug("setUpdateResult", result.toString());
		if (mUpdateView != null) {
			mUpdateView.setUpdateResult(result, updateInfo);
			int defMaxHeight = getContext().getResources().getDimensionPixelSize(R.dimen.ndp_200);
			int defWidth = getContext().getResources().getDimensionPixelSize(R.dimen.ndp_430);
			
			// 更新信息显示框高度超过默认高度时，使用弹窗的默认高度和宽度
			if(mUpdateView.height() > defMaxHeight) {
				mUpdateView.setSize(defWidth, defMaxHeight);
				
				// 根据设备类型，调整升级对话框中更新信息显示框的高度
				int resId = R.dimen.ndp_220;
				if (!mIsSmallScreen) {
					resId = R.dimen.ndp_80;
				}
				int height = getContext().getResources().getDimensionPixelSize(resId);
				mUpdateView.setUpdateInfoViewHeight(height);
			}
		}
	}

	private void init() {
		Window updateWindow = getWindow();
		updateWindow.setBackgroundDrawableResource(R.drawable.rounded_bg);
		// Must precede setContentView, which init calls last.
		updateWindow.requestFeature(Window.FEATURE_NO_TITLE);
		updateWindow.setWindowAnimations(R.style.bottom_in_out);
		setCanceledOnTouchOutside(false);

		mUpdateView = new UpdateView(getContext());
		mUpdateView.setCloseListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelUpdate();
				dismiss();
			}
		});

		mUpdateView.setUpdateNowListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				update();
				dismiss();
			}
		});

		mUpdateView.setUpdateCancelNoRemaindListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelUpdate();
				dismiss();
			}
		});

		setContentView(mUpdateView);
	}

	private void update() {
		Ln.call(E_Interface_Biz.E_downloadUpdate, 3, R.drawable.app_icon, R.string.app_name);
		Toast.makeText(LiveShowApp.gContext, R.string.update_downloading, Toast.LENGTH_SHORT).show();
        
        SharedPreferences sp = LiveShowApp.gContext.getSharedPreferences("updateconfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Stored as a string, the same type cancelUpdate writes under this key.
		editor.putString("time", "0");
		// commit writes to disk synchronously on the calling thread and returns whether it
		// succeeded.
		editor.commit();
	}

	private void cancelUpdate() {
		Ln.call(E_Interface_Biz.E_updateIgnore);
		
		// 记录取消更新的时间
		SharedPreferences sp = LiveShowApp.gContext.getSharedPreferences("updateconfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Records the cancel time in milliseconds since the epoch, as a decimal string.
		editor.putString("time", String.valueOf(System.currentTimeMillis()));
		editor.commit();
	}

	private void showFailedTips() {
		Toast.makeText(LiveShowApp.gContext, R.string.update_failed, Toast.LENGTH_SHORT).show();
		dismiss();
	}

}
