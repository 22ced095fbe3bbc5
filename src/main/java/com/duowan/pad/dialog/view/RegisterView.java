/*
 * Runs a native registration form with account, password, confirmation and verify-code fields, a
 * tip line, and a verify-code image with a refresh control. A register press starts a chain of
 * asynchronous ModuleCenter requests: user-name check, then password check, then verify-code
 * check, then the register request. Each step adds its result listeners before its call, and its
 * end handler removes them. One Timer, mTimer, limits the whole chain to TIMEOUT_TIME, and the
 * user-name handler treats a non-null mTimer as a register press that is still waiting. Failures
 * write a message to the tip, close the progress HUD and fetch a fresh verify code. setParentView
 * must be called before any click or result handler runs, because they use the flipper without a
 * null check.
 */
package com.duowan.pad.dialog.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.bind.Binding;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.E_Property_LiveShow;
import com.duowan.pad.ui.view.YView;
import com.duowan.sdk.def.E_DependencyProperty_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegisterView extends RelativeLayout implements View.OnClickListener {
	/**
	 * Wrappers bound in initViews to children of the inflated layout; get() returns the widget
	 * itself.
	 */
	private YView<EditText> mRegisAccountEdit = null,
			mRegisPasswordEdit = null,
			mAffirmRegisPasswordEdit = null,
			mVerifyCodeEdit = null;
	private YView<TextView> mRegisterTip = null;
	private YView<ImageView> mNextImage = null;
	private YView<ImageButton> mLoginBackButton = null;
	private YView<Button> mRegisterButton = null;
	private YView<ImageView> mVerifyCodeImage = null;
	private YView<ProgressBar> mVerifyCodeLoadingProgress = null;
	/**
	 * Starts true, so the first register() checks the name before the password. It becomes false
	 * only after the name check returns code 0, and true again when the account text changes.
	 */
	private boolean userNameIsIllegal = true;

	/**
	 * Values passed to endRegister; each one selects one branch there.
	 */
	public static final int SUCCESS_CODE = 1;
	public static final int UNKNOW_ERROR_CODE = 2;
	public static final int TIMEOUT_CODE = 3;
	
	/**
	 * Milliseconds, so 10 * 1000 gives the 10 second limit that startTimer schedules.
	 */
	public static final int TIMEOUT_TIME = 10 * 1000;
	public static final int USELESS_CODE = -1;
	
	/**
	 * Non-null only between startTimer and cancelTimer; endCheckUserName reads it to decide
	 * whether to go on to the password check.
	 */
	private Timer mTimer;
	
	public RegisterView(Context context) {
		super(context);
		init(context);
	}

	public RegisterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RegisterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private LoginViewFlipper mLoginViewFlipper = null;
	public void setParentView(LoginViewFlipper parent) {
		mLoginViewFlipper = parent;
	}
	
	/**
	 * Result handlers for the register request; addRegisterEvent adds them and the final runnable
	 * in endRegister removes them.
	 */
	public void onRegisterSuccessful(Integer evt, Object[] args) {
		endRegister(SUCCESS_CODE);
	}
	
	public void onRegisterFailed(Integer evt, Object[] args) {
		endRegister(UNKNOW_ERROR_CODE);
	}

	/**
	 * args[0] is the server code, where 0 means the name passed. The failed event maps to -1,
	 * which reaches the default branch in endCheckUserName and shows the unknown-error text.
	 */
	public void onCheckUserNameSuccessful(Integer evt, Object[] args) {
		endCheckUserName((Integer) args[0]);
	}
	
	public void onCheckUserNameFailed(Integer evt, Object[] args) {
		endCheckUserName(-1);
	}

	/**
	 * Codes 0 to 3 pass in endCheckPassword; the failed event's -1 falls outside that range and
	 * ends in the unknown-error message.
	 */
	public void onCheckPasswordSuccessful(Integer evt, Object[] args) {
		endCheckPassword((Integer) args[0]);
	}
	
	public void onCheckPasswordFailed(Integer evt, Object[] args) {
		endCheckPassword(-1);
	}

	/**
	 * The failed event's -1 is neither -99 nor -6, so endCheckVerifyCode shows the
	 * verification-code-error text for it.
	 */
	public void onCheckVerifyCodeSuccessful(Integer evt, Object[] args) {
		endCheckVerifyCode((Integer) args[0]);
	}
	
	public void onCheckVerifyCodeFailed(Integer evt, Object[] args) {
		endCheckVerifyCode(-1);
	}
	
	/**
	 * Only the loading state is reset here; setRegisterMode sets the image. Success and failure
	 * both re-enable the refresh image so the user can ask again.
	 */
	public void onGetVerifyCodeSuccessful(Integer evt, Object[] args) {
		ModuleCenter.runAsync(new Runnable() {
			@Override
			public void run() {
				mVerifyCodeLoadingProgress.setVisibility(View.GONE);
				mNextImage.get().setEnabled(true);		
			}
		});
		
		removeGetVerifyCodeEvent();
	}
	
	public void onGetVerifyCodeFailed(Integer evt, Object[] args) {
		ModuleCenter.runAsync(new Runnable() {
			@Override
			public void run() {
				mVerifyCodeLoadingProgress.setVisibility(View.GONE);
				mNextImage.get().setEnabled(true);
			}
		});
		
		removeGetVerifyCodeEvent();
	}

	/**
	 * Receives the verify-code bitmap and shows it in the image view.
	 */
	public void setRegisterMode(Bitmap bitmap) {
		mVerifyCodeImage.get().setImageBitmap(bitmap);
	}

	/**
	 * Inflation must come first because initViews looks up ids inside this view, and initListeners
	 * needs those wrappers to be bound.
	 */
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.register_view, this, true);
		initViews();
		initEvents();
		initListeners();
	}

	private void initViews() {
		mRegisAccountEdit = new YView<EditText>(this, R.id.register_account_edit);
		mRegisPasswordEdit = new YView<EditText>(this, R.id.register_password_edit);
		mAffirmRegisPasswordEdit = new YView<EditText>(this, R.id.affirm_register_password_edit);
		mVerifyCodeEdit = new YView<EditText>(this, R.id.identifying_code_edit);
		mRegisterTip = new YView<TextView>(this, R.id.register_tip_text);
		mNextImage = new YView<ImageView>(this, R.id.next_picture);
		mLoginBackButton = new YView<ImageButton>(this, R.id.login_back);
		mRegisterButton = new YView<Button>(this, R.id.register_button);
		mVerifyCodeImage = new YView<ImageView>(this, R.id.identifying_code_image);
		mVerifyCodeLoadingProgress = new YView<ProgressBar>(this, R.id.identifying_code_loading_progress);
	}

	/**
	 * Asks for the server time and binds this view to the verify-code image property through
	 * Binding.
	 */
	private void initEvents() {
		ModuleCenter.callInterface(E_Interface_Biz.E_getServerTime);
		Binding.register(this, E_Property_LiveShow.E_VerifyCodeImage_RegisterMode, E_DependencyProperty_Biz.E_Property_VerifyCodeImage);
	}

	private void initListeners() {
		mLoginBackButton.setOnClickListener(this);
		mNextImage.setOnClickListener(this);
		mRegisterButton.setOnClickListener(this);
		
		// Each edit strips the characters removed by stringFilter. The setText call fires
		// onTextChanged again, but the second pass finds nothing to strip, so the recursion stops
		// after one level. setSelection puts the cursor at the end of the cleaned text.
		mRegisAccountEdit.get().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String account = mRegisAccountEdit.get().getText().toString();
				String tempAccount = stringFilter(account);
				if (!account.equals(tempAccount)) {
					mRegisAccountEdit.get().setText(tempAccount);					
					mRegisAccountEdit.get().setSelection(tempAccount.length());
				}	
				
				// Any change to the account means the earlier name result no longer applies, so
				// the next register press checks the name again.
				userNameIsIllegal = true;
				mRegisterTip.setVisibility(View.INVISIBLE);
				mRegisterTip.get().setText("");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		// Checks the name as soon as the password field gains focus. mTimer is null at that point,
		// so endCheckUserName only records the result or shows an error and does not go on to the
		// password check.
		mRegisPasswordEdit.get().setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					String account = mRegisAccountEdit.get().getText().toString();
					
					if (account.isEmpty()) {
						mRegisterTip.get().setText(getResources().getString(R.string.null_account));
						mRegisterTip.get().setVisibility(View.VISIBLE);
					}
					else {
						if (Ln.isNetworkAvailable()) {
							addCheckUserNameEvent();
							ModuleCenter.callInterface(E_Interface_Biz.E_checkUserName, account);
						}
						else {
							// asynClose also cancels the timer and closes the HUD; both steps do
							// nothing if neither is active.
							asynClose(R.string.network_unavailable);
						}
					}
				}
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_back:
			mLoginViewFlipper.showView(R.anim.left_in, R.anim.right_out, LoginViewFlipper.ACCOUNT_ADMIN_VIEW);
			break;
		case R.id.next_picture:
			getVerifyCode();
			break;
		case R.id.register_button:
			register();
			break;
		default:
			break;
		}
	}

	/**
	 * checkout is given the tip view and returns false when the fields fail its rules; in that
	 * case only the tip is made visible and no request is sent.
	 */
	private void register() {
		if (!mLoginViewFlipper.checkout(
				mRegisAccountEdit.get(), mRegisPasswordEdit.get(), 
				mAffirmRegisPasswordEdit.get(), mVerifyCodeEdit.get(), 
				mRegisterTip.get(), false)) {
			mRegisterTip.setVisibility(View.VISIBLE);
		}
		else {
			// If the name has not passed yet, only the name listener is added. The name result
			// then updates userNameIsIllegal and, on success, starts the password check.
			if (userNameIsIllegal) {
				addCheckUserNameEvent();	
			}
			else {
				addCheckPasswordEvent();
				String account = mRegisAccountEdit.get().getText().toString();
				String password = mRegisPasswordEdit.get().getText().toString();
				ModuleCenter.callInterface(E_Interface_Biz.E_checkPassword, account, password);
			}

			// The HUD and timer start before the name request below, so the name handler sees a
			// non-null mTimer and goes on to the password step.
			mLoginViewFlipper.showProgressHud(getResources().getString(R.string.registering));			
			mRegisterTip.get().setVisibility(View.INVISIBLE);
			mRegisterTip.get().setText("");
			String account = mRegisAccountEdit.get().getText().toString();
			startTimer();
			// A name check is sent on every press that passes checkout, in both branches above.
			ModuleCenter.callInterface(E_Interface_Biz.E_checkUserName, account);	
		}
	}
	
	/**
	 * The TimerTask runs on the Timer's own thread, so the timeout is posted to the main looper.
	 * endRegister(TIMEOUT_CODE) runs 10 seconds after the call unless
	 * cancelTimer runs first.
	 */
	private void startTimer() {
		mTimer = new Timer();
		final Handler handler = new Handler(Looper.getMainLooper());
		TimerTask task = new TimerTask() {	
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						endRegister(TIMEOUT_CODE);
					}
				});
			}
		};  
		mTimer.schedule(task, TIMEOUT_TIME);
	}
	
	/**
	 * Timer.cancel drops the pending timeout task. Setting the field to null makes repeat calls do
	 * nothing and stops endCheckUserName from continuing the chain.
	 */
	private void cancelTimer() {
		if (mTimer != null ) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * Final step of the chain, reached only from endCheckVerifyCode after code 0; the listeners
	 * are added before the request is sent.
	 */
	private void registering() {
		addRegisterEvent();
		String account = mRegisAccountEdit.get().getText().toString();
		String password = mRegisPasswordEdit.get().getText().toString();
		String verifyCode = mVerifyCodeEdit.get().getText().toString();
		ModuleCenter.callInterface(E_Interface_Biz.E_doRegister, account, password, verifyCode);
	}
	
	/**
	 * The timer is cancelled first so a timeout cannot fire after a real result. On success the
	 * form switches to the account view, hands over the credentials if no user is logged in, and
	 * clears all four fields. The last runnable runs for every flag: it closes the HUD and removes
	 * the register listeners.
	 */
	private void endRegister(int flag) {
		cancelTimer();
		if (flag == SUCCESS_CODE) {
			ModuleCenter.runAsync(new Runnable() {
				public void run() {
					mLoginViewFlipper.showView(R.anim.left_in, R.anim.right_out, LoginViewFlipper.ACCOUNT_ADMIN_VIEW);			
					
					if (!YY.isUserLogined()) {					
						mLoginViewFlipper.mAccountAdminView.setUserEditInfo(
								mRegisAccountEdit.get().getText().toString(),
								mRegisPasswordEdit.get().getText().toString());
					}
					
					mRegisAccountEdit.get().setText("");
					mRegisPasswordEdit.get().setText("");
					mAffirmRegisPasswordEdit.get().setText("");
					mVerifyCodeEdit.get().setText("");
				}
			});
		}
		else if (flag == UNKNOW_ERROR_CODE) {
			ModuleCenter.runAsync(new Runnable() {
				public void run() {
					mRegisterTip.get().setText(R.string.sorry_unknow_error);		
					mRegisterTip.get().setVisibility(View.VISIBLE);
					getVerifyCode();
				}
			});
		} 
		else if (flag == TIMEOUT_CODE) {
			ModuleCenter.runAsync(new Runnable() {
				public void run() {
					mRegisterTip.get().setText(R.string.timeout_error);
					mRegisterTip.get().setVisibility(View.VISIBLE);
					getVerifyCode();
				}
			});		
		}
		ModuleCenter.runAsync(new Runnable() {
			public void run() {
				mLoginViewFlipper.closeProgressHud();
				removeRegisterEvent();
			}
		});
	}

	/**
	 * The listener is added before the request so the result cannot be missed. The refresh image
	 * stays disabled until the result event arrives.
	 */
	private void getVerifyCode() {
		addGetVerifyCodeEvent();
		mNextImage.get().setEnabled(false);
		mVerifyCodeLoadingProgress.get().setVisibility(View.VISIBLE);
		ModuleCenter.callInterface(E_Interface_Biz.E_getVerifyCode);
	}

	/**
	 * Resets the tip and requests a fresh verify code each time the form is shown.
	 */
	public void display() {
		mRegisterTip.get().setVisibility(View.INVISIBLE);
		mRegisterTip.get().setText("");
		getVerifyCode();
	}
	
	/**
	 * Example: code 0 clears the illegal flag and, if a register press is waiting, sends the
	 * password check. Code 1 shows the name-taken text. Code -403 shows the must-start-with-letter
	 * text. Code 7 reaches the default branch, which also requests a new verify code.
	 */
	private void endCheckUserName(Integer errorCode) {
		if (errorCode == 0) {
			userNameIsIllegal = false;
			// A register press that is waiting on this check continues to the password check.
			if (mTimer != null) {
				addCheckPasswordEvent();
				String account = mRegisAccountEdit.get().getText().toString();
				String password = mRegisPasswordEdit.get().getText().toString();
				ModuleCenter.callInterface(E_Interface_Biz.E_checkPassword, account, password);
			}
		} else {
			userNameIsIllegal = true;
			int resId;
			switch (errorCode) {
			case 1: // 用户名已被使用
				resId = R.string.user_name_has_been_used;
				break;
			case -401:  // 用户名不合法的错误类型    
				resId = R.string.user_name_illegality;
				break;
			case -403:  // 第一个字母为数字的情况
				resId = R.string.user_name_must_start_with_letter;
				break;
			case -404:
				resId = R.string.user_name_illegality;
				break;
			case -405:
				resId = R.string.user_name_illegality;
				break;
			case -406:
				resId = R.string.user_name_illegality;
				break;
			case -407:
				resId = R.string.user_name_illegality;
				break;
			case -408:  // 第一个字母为字母d, 第二个为字母w的情况
				resId = R.string.user_name_cannot_start_with_dw;
				break;
			default:
				getVerifyCodeAsync();
				resId = R.string.sorry_unknow_error;
				break;
			}

			asynClose(resId);	
		}
		
		removeCheckUserNameEvent();
	}

	private void endCheckPassword(Integer errorCode) {
		// The pass range is inclusive of 0 and exclusive of 4: code 3 goes on to the verify-code
		// check, while code 4 or -1 reaches the default branch and shows the unknown-error text.
		if (errorCode >= 0 && errorCode < 4) {
			// The listener is added before the network test; when the network is down, the removal
			// at the end of the verify-code handler never runs for it.
			addCheckVerifyCodeEvent();
			String Identifying = mVerifyCodeEdit.get().getText().toString();
			if (Ln.isNetworkAvailable()) {
				ModuleCenter.callInterface(E_Interface_Biz.E_checkVerifyCode, Identifying);
			}
			else {
				asynClose(R.string.network_unavailable);
			}
		} else {
			int resId;
			switch (errorCode) {
			case -503: 		// 密码不合规，包含空格
				resId = R.string.password_cannot_contain_spaces;
				break;
			case -504: 		// 密码不合规, 包含汉字
				resId = R.string.password_cannot_be_chinese_character;
				break;
			case -505: 		// 密码不合规, 纯数字
				resId = R.string.password_cannot_contain_only_number;
				break;
			case -506: 		// 密码不合规, 与用户名相关
				resId = R.string.password_cannot_be_part_of_username;
				break;
			case -507:		// 密码不合规, 包含重复字母
				resId = R.string.password_cannot_contain_repeat_letters;
				break;
			case -508:		// 密码不合规, 包含重复字母
				resId = R.string.password_cannot_contain_repeat_letters;
				break;
			default:
				getVerifyCodeAsync();
				resId = R.string.sorry_unknow_error;
				break;
			}
			
			asynClose(resId);					
		}
		
		removeCheckPasswordEvent();
	}
	
	private void endCheckVerifyCode(Integer errorCode) {
		if (errorCode == 0) {
			// The early return skips the removal at the end of this method, so the listener is
			// removed here before returning.
			if (!Ln.isNetworkAvailable()) {
				asynClose(R.string.network_unavailable);
				removeCheckVerifyCodeEvent();
				return;
			}
			
			registering();
		}
		else {
			int resId; 
			switch (errorCode) {
			case -99:
				resId = R.string.unknow_error_please_try;
				break;
			case -6: // 太多错误
				resId = R.string.try_too_many_code;
				break;
			default: // 验证码错误
				resId = R.string.verification_code_error;
				break;
			}	
			
			// Every rejected code also gets a fresh image, since the old code is no longer usable.
			getVerifyCodeAsync();
			asynClose(resId);
		}

		removeCheckVerifyCodeEvent();
	}
	
	/**
	 * Shared failure exit. Cancelling the timer stops a later timeout from overwriting this
	 * message, and closing the HUD ends the registering state.
	 */
	private void asynClose(final int resId) {
		ModuleCenter.runAsync(new Runnable() {
			public void run() {
				cancelTimer();
				mLoginViewFlipper.closeProgressHud();
				mRegisterTip.get().setText(getResources().getString(resId));
				mRegisterTip.get().setVisibility(View.VISIBLE);
				getVerifyCode();
			}
		});		
	}
	
	/**
	 * Wraps getVerifyCode in ModuleCenter.runAsync, as the other UI work done in response to
	 * events in this class is.
	 */
	private void getVerifyCodeAsync() {
    	ModuleCenter.runAsync(new Runnable() {
			public void run() {
				getVerifyCode();
			}
		});	
	}

	/**
	 * Removes every character in the class. The ",-." part is a range covering ',', '-' and '.'.
	 * Example: "a.b@c-d" becomes "abcd". The pattern is compiled again on each call.
	 */
	public static String stringFilter(String str) throws PatternSyntaxException 
	{ 
		String regEx="[!#$%&()*+,-.:<>?@/\\[\\]^`{|}'\"=¡\\\\±]";
		Pattern p = Pattern.compile(regEx); 
		Matcher m = p.matcher(str); 
		return m.replaceAll(""); 
	}

	/**
	 * The strings passed to addEventTo and removeEventFrom must match the public handler names
	 * above; each add has a matching remove below.
	 */
	private void addRegisterEvent() {
		ModuleCenter.addEventTo(E_Event_Biz.E_LoginRegister_Register_Success, this, "onRegisterSuccessful");
		ModuleCenter.addEventTo(E_Event_Biz.E_LoginRegister_Register_Fail, this, "onRegisterFailed");
	}

	private void removeRegisterEvent() {
		ModuleCenter.removeEventFrom(E_Event_Biz.E_LoginRegister_Register_Success, this, "onRegisterSuccessful");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_LoginRegister_Register_Fail, this, "onRegisterFailed");
	}

	private void addCheckUserNameEvent() {
		ModuleCenter.addEventTo(E_Event_Biz.E_LoginRegister_CheckUserName_Success, this, "onCheckUserNameSuccessful");
		ModuleCenter.addEventTo(E_Event_Biz.E_LoginRegister_CheckUserName_Fail, this, "onCheckUserNameFailed");
	}

	private void removeCheckUserNameEvent() {
		ModuleCenter.removeEventFrom(E_Event_Biz.E_LoginRegister_CheckUserName_Success, this, "onCheckUserNameSuccessful");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_LoginRegister_CheckUserName_Fail, this, "onCheckUserNameFailed");
	}

	private void addCheckPasswordEvent() {
		ModuleCenter.addEventTo(E_Event_Biz.E_LoginRegister_CheckPassword_Success, this, "onCheckPasswordSuccessful");
		ModuleCenter.addEventTo(E_Event_Biz.E_LoginRegister_CheckPassword_Fail, this, "onCheckPasswordFailed");
	}

	private void removeCheckPasswordEvent() {
		ModuleCenter.removeEventFrom(E_Event_Biz.E_LoginRegister_CheckPassword_Success, this, "onCheckPasswordSuccessful");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_LoginRegister_CheckPassword_Fail, this, "onCheckPasswordFailed");
	}

	private void addCheckVerifyCodeEvent() {
		ModuleCenter.addEventTo(E_Event_Biz.E_LoginRegister_CheckVerifyCode_Success, this, "onCheckVerifyCodeSuccessful");
		ModuleCenter.addEventTo(E_Event_Biz.E_LoginRegister_CheckVerifyCode_Fail, this, "onCheckVerifyCodeFailed");
	}

	private void removeCheckVerifyCodeEvent() {
		ModuleCenter.removeEventFrom(E_Event_Biz.E_LoginRegister_CheckVerifyCode_Success, this, "onCheckVerifyCodeSuccessful");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_LoginRegister_CheckVerifyCode_Fail, this, "onCheckVerifyCodeFailed");
	}

	private void addGetVerifyCodeEvent() {
		ModuleCenter.addEventTo(E_Event_Biz.E_LoginRegister_GetVerifyCode_Success, this, "onGetVerifyCodeSuccessful");
		ModuleCenter.addEventTo(E_Event_Biz.E_LoginRegister_GetVerifyCode_Fail, this, "onGetVerifyCodeFailed");
	}

	private void removeGetVerifyCodeEvent() {
		ModuleCenter.removeEventFrom(E_Event_Biz.E_LoginRegister_GetVerifyCode_Success, this, "onGetVerifyCodeSuccessful");
		ModuleCenter.removeEventFrom(E_Event_Biz.E_LoginRegister_GetVerifyCode_Fail, this, "onGetVerifyCodeFailed");
	}
}
