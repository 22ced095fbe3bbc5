/*
 * Static helpers that build Android dialogs and toasts from either resource ids or strings. Most
 * overloads resolve resource ids to strings and hand them to a more general overload, which
 * configures an AlertDialog.Builder and returns the created dialog unshown. The exceptions are
 * showCustomizedDialog, which shows its dialog at once, and the toast helpers, which show
 * immediately. InlayedDlg and InputDialog are small holders that gather settings on a builder
 * before a dialog is created.
 */
package com.duowan.pad.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.duowan.pad.R;

public class DialogFactory {

	/**
	 * Wraps an inflated layout in an AlertDialog; the caller reads controls through getView and
	 * obtains the dialog through getDialog.
	 */
	public static class InlayedDlg {
		private AlertDialog.Builder builder = null;
		private AlertDialog dlg = null;
		private View view;

		/**
		 * A null Positive becomes IgnoreListener, so the positive button is always added, while a
		 * null Neutral adds no second button at all. Despite its name, resNeutral labels the
		 * negative button slot.
		 */
		public InlayedDlg(Context context, int resource, int resPositive,
				int resNeutral, OnClickListener Positive, OnClickListener Neutral) {
			OnClickListener listener = Positive == null ? IgnoreListener
					: Positive;
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(resource, null);
			builder = new AlertDialog.Builder(context);
			builder.setView(view);
			builder.setPositiveButton(resPositive, listener);
			if (Neutral != null) {
				builder.setNegativeButton(resNeutral, Neutral);
			}
		}

		/**
		 * Uses the shared OK and Cancel string resources as the two button labels.
		 */
		public InlayedDlg(Context context, int resource, OnClickListener Positive,
				OnClickListener Neutral) {
			this(context, resource, R.string.ids_str_button_ok, R.string.ids_str_button_cancel,
					Positive, Neutral);
		}

		/**
		 * Passes a null second listener, so this form always produces a dialog with only the OK
		 * button.
		 */
		public InlayedDlg(Context context, int resource, OnClickListener Positive) {
			this(context, resource, R.string.ids_str_button_ok, R.string.ids_str_button_cancel, Positive, null);
		}

		public void setTitle(String title) {
			builder.setTitle(title);
		}

		/**
		 * Creates the dialog on first call and caches it, so a setTitle made after the first
		 * getDialog does not reach the returned dialog.
		 */
		public AlertDialog getDialog() {
			if (dlg == null) {
				dlg = builder.create();
			}
			return dlg;
		}

		public View getView() {
			return view;
		}
	}

	/**
	 * Click listener that does nothing.
	 */
	public static OnClickListener IgnoreListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/**
	 * The int overloads resolve their ids with context.getString and delegate, ending in the
	 * five-argument String form, which is the only one that builds the dialog.
	 */
	public static AlertDialog messageDlg(Context context, int titleResId,
			int msgResId) {
		return messageDlg(context, titleResId, msgResId, IgnoreListener);
	}

	public static AlertDialog messageDlg(Context context, int titleResId,
			int msgResId, OnClickListener btnListener) {
		String titleMsg = context.getString(titleResId);
		String msg = context.getString(msgResId);
		return messageDlg(context, titleMsg, msg, btnListener);
	}

	public static AlertDialog messageDlg(Context context, String title,
			String msg, OnClickListener listener) {
		String ok = context.getString(R.string.ids_str_button_ok);
		return messageDlg(context, title, msg, ok, listener);
	}

	public static AlertDialog messageDlg(Context context, int titleResId,
			int msgResId, int idsOK, OnClickListener listener) {
		String title = context.getString(titleResId);
		String msg = context.getString(msgResId);
		String ok = context.getString(idsOK);
		return messageDlg(context, title, msg, ok, listener);
	}

	public static AlertDialog messageDlg(Context context, String title,
			String msg, String ok, OnClickListener btnListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(msg)
				.setPositiveButton(ok, btnListener);
		return builder.create();
	}

	/**
	 * Unlike messageDlg, the OK label sits in the negative button slot, and a title or message id
	 * of zero or less is skipped.
	 */
	public static AlertDialog negativeMessageDlg(Context context, int title,
			int msg, OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (title > 0) {
			builder.setTitle(title);
		}
		if (msg > 0) {
			builder.setMessage(msg);
		}
		builder.setNegativeButton(R.string.ids_str_button_ok, listener);
		return builder.create();
	}

	/**
	 * The close label goes in the negative slot, so listener receives
	 * DialogInterface.BUTTON_NEGATIVE as which.
	 */
	public static ProgressDialog buttonProgressDlg(Context context, int msgId,
			int btnClose, OnClickListener listener) {
		ProgressDialog dlg = new ProgressDialog(context);
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlg.setMessage(context.getString(msgId));
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getString(btnClose), listener);
		return dlg;
	}

	public static ProgressDialog progressDlg(Context context, int msgId) {
		ProgressDialog dlg = new ProgressDialog(context);
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlg.setMessage(context.getString(msgId));
		return dlg;
	}

	/**
	 * One listener serves both buttons; it tells them apart by the which argument, BUTTON_POSITIVE
	 * or BUTTON_NEGATIVE.
	 */
	public static AlertDialog selectDlg(Context context, String title,
			CharSequence msg, int ok, int cancel, OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(ok, listener).setNegativeButton(cancel,
				listener);
		return builder.create();
	}

	public static AlertDialog selectDlg(Context context, int title, int msg,
			int ok, int cancel, OnClickListener okListener,
			OnClickListener cancelListener) {
		// Null listeners are replaced so each button always has a handler.
		if (okListener == null) {
			okListener = IgnoreListener;
		}
		if (cancelListener == null) {
			cancelListener = IgnoreListener;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title > 0) {
			builder.setTitle(title);
		}
		if (msg > 0) {
			builder.setMessage(msg);
		}
		builder.setPositiveButton(ok, okListener).setNegativeButton(cancel, cancelListener);
		return builder.create();
	}

	/**
	 * Sends the same listener to both slots; a null here becomes IgnoreListener for both through
	 * the overload above.
	 */
	public static AlertDialog selectDlg(Context context, int title, int msg,
			int ok, int cancel, OnClickListener listener) {
		return selectDlg(context, title, msg, ok, cancel, listener, listener);
	}

	/**
	 * Uses the default OK and Cancel labels and, unlike the overload above, passes a null listener
	 * through unchanged.
	 */
	public static AlertDialog selectDlg(Context context, int title, int msg,
			OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title > 0) {
			builder.setTitle(title);
		}
		if (msg > 0) {
			builder.setMessage(msg);
		}
		builder.setPositiveButton(R.string.ids_str_button_ok, listener).setNegativeButton(R.string.ids_str_button_cancel,
				listener);
		return builder.create();
	}

	/**
	 * Passes -1000 for both arguments, which createBaseDialog stores as the window's x and y
	 * offsets.
	 */
	public static Dialog createTopDialog(Context context, View view) {
		return createBaseDialog(context, view, -1000, -1000);
	}

	/**
	 * The width and height arguments set lp.x and lp.y, the window position offsets, not its size;
	 * the size is always full width by content height.
	 */
	public static Dialog createBaseDialog(Context context, View view,
			int width, int height) {
		Dialog dlg = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar);
		Window window = dlg.getWindow();
		// Dims the activity behind the dialog; dimAmount below sets that dim to 0.6 on the 0 to 1
		// scale.
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT; // fill parent
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.dimAmount = 0.6f;
		lp.x = width;
		lp.y = height;
		window.setAttributes(lp);
		// Window attributes are applied before the content view is set, and the dialog is returned
		// unshown.
		dlg.setContentView(view);
		return dlg;
	}

	/**
	 * Shows a short toast rather than a dialog; the overloads with longtime pick LENGTH_LONG when
	 * it is true.
	 */
	public static void showTipDialog(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showTipDialog(Context context, String msg,
			boolean longtime) {
		Toast.makeText(context, msg,
				longtime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void showTipDialog(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showTipDialog(Context context, int resId, boolean longtime) {
		Toast.makeText(context, resId,
				longtime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * Collects text, hint, input type and auto-start settings in fields; titles go straight to the
	 * builder.
	 */
	public static class InputDialog {
		private boolean mAutoStartInput = true;
		private String mText = null;
		private String mHint = null;
		private int mInputType = InputType.TYPE_CLASS_TEXT;
		private View mView = null;
		private EditText mEdit = null;

		private AlertDialog.Builder mBuilder;
		private AlertDialog mDlg = null;
		private OnClickListener mListener;
		private Context mContext;

		public InputDialog(Context context, OnClickListener listener) {
			mContext = context;
			mBuilder = new AlertDialog.Builder(context);
			mListener = listener;
		}

		public void setTitle(int resId) {
			mBuilder.setTitle(resId);
		}

		public void setTitle(String title) {
			mBuilder.setTitle(title);
		}

		public void setHint(String hint) {
			mHint = hint;
		}

		/**
		 * The resource is resolved immediately with the context given to the constructor.
		 */
		public void setHint(int resId) {
			setHint(mContext.getString(resId));
		}

		public void setText(int resId) {
			setText(mContext.getString(resId));
		}

		public void setText(String text) {
			mText = text;
		}

		public void enableAutoStartInput(boolean start) {
			mAutoStartInput = start;
		}

		public void setInputType(int type) {
			mInputType = type;
		}

		public String getInputText() {
			return mEdit.getText().toString();
		}

		/**
		 * Both dismiss and isShowing check mDlg for null, so they can be called before any dialog
		 * exists.
		 */
		public void dismiss() {
			if (mDlg != null) {
				mDlg.dismiss();
			}
		}

		public boolean isShowing() {
			return mDlg != null && mDlg.isShowing();
		}

	}


	/**
	 * Builds and shows the dialog at once and returns the inflated view so the caller can fill or
	 * read its controls.
	 */
	public static View showCustomizedDialog(Context context, int nTitleId,
											  int nLayout, int nButton1TitleId, OnClickListener button1Listener,
											  int nButton2TitleId, OnClickListener button2Listener) {
		View view = null;
		// Any inflation failure is swallowed and view stays null, so the dialog then shows without
		// custom content and null is returned.
		try {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(nLayout, null);
		} catch (Exception e) {
		}
		AlertDialog alertDlg = new AlertDialog.Builder(context).create();
		alertDlg.setTitle(nTitleId);
		// A button id of 0 leaves that button out.
		if (nButton1TitleId != 0) {
			String button1String = context.getResources().getString(
					nButton1TitleId);
			alertDlg.setButton(DialogInterface.BUTTON_POSITIVE, button1String,
					button1Listener);
		}
		if (nButton2TitleId != 0) {
			String button2String = context.getResources().getString(
					nButton2TitleId);
			alertDlg.setButton(DialogInterface.BUTTON_NEGATIVE, button2String,
					button2Listener);
		}
		if (view != null) {
			alertDlg.setView(view);
		}
		alertDlg.show();
		return view;
	}

}
