/*
 * A login form that accepts an account and password, or lets the user pick a saved account from a
 * drop-down list, then starts a login through ModuleCenter and shows the outcome. login() replays
 * a saved account through history login when the typed pair matches a stored entry. Otherwise it
 * checks the fields through the parent LoginViewFlipper and calls the user-login interface. Each
 * attempt first subscribes to login result and network status events, and endLogin unsubscribes
 * both once a result arrives. setParentView must be called before any click or login, because most
 * paths call into mLoginViewFlipper.
 */
package com.duowan.pad.dialog.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.def.Event;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.ormlite.SqlHelper;
import com.duowan.pad.R;
import com.duowan.pad.dialog.LoginDialog;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YArrayAdapter;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Tables.UserLoginData;
import com.yy.sdk.LoginModel;
import com.yy.sdk.TypeInfo.AccountInfo;
import com.yy.sdk.TypeInfo.LoginResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotLoggedInView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {
	
	private YView<EditText> mAccountEdit = null;
	private YView<EditText> mPasswordEdit = null;	
	private YView<TextView> mForgetPassword = null;	
	private YView<TextView> mRegisterText = null;
	private YView<TextView> mTipText = null;	
    private YView<ImageButton> mCloseButton = null;
    private YView<ImageView> mPopupImageButton = null;
    private YView<Button> mLoginButton = null;
    private YView<RelativeLayout> mAccountLayout = null;    
    private YView<LinearLayout> mIdentifyingLayout = null;
    private YView<EditText> mIdentifyingEdit = null;
    private YView<ImageView> mIdentifyingImage = null;
	private YView<ImageView> mDefaultAvatar = null;
	/**
	 * Backs the drop-down list; each item holds a username and its stored password, refilled from
	 * the account list interface by asyncQuery and updated in place by addData and removeData.
	 */
	private YArrayAdapter<UserLoginData> mAccountsAdapter = null;	
	/**
	 * Public and set either by login() from the typed fields or by setFakeInfo from a saved entry.
	 */
	public String mCurrentPassword = null;
	public String mCurrentAccount = null;
	/**
	 * Non-null only while a drop-down has been opened; every close path dismisses it and sets it
	 * to null, so showPopupWindow builds a fresh one next time.
	 */
	private PopupWindow mPopupWindow = null;
	private LoginViewFlipper mLoginViewFlipper = null;
    private ListView mListView = null;
    /**
     * True when the password field holds a password that was filled in from a saved entry or
     * already submitted; the next edit to either field then wipes the password.
     */
    private boolean mIsLogged = false;

    public NotLoggedInView(Context context) {
        super(context);
        init(context);
    }

    public NotLoggedInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public NotLoggedInView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Registered by name in addLoginEvent, so the method name must match the string there; a
     * success event carries no result of its own, so Succeeded is passed.
     */
    public void onLoginSuccessful(Integer evt, Object[] args) {
        endLogin(LoginResult.LoginResultSucceeded);
    }
    /**
     * Expects args[0] to be a LoginResult.
     */
    public void onLoginFailed(Integer evt, Object[] args) {
        endLogin((LoginResult)args[0]);
    }
    
    public void onLoginImageCodeReq(Integer evt, Object[] args) {
    }
    
    /**
     * Order matters: the views must be bound before newListView fills the adapter, and listeners
     * can only be attached to bound views.
     */
    private void init(Context context){
        LayoutInflater.from(context).inflate(R.layout.not_logged_in_view, this, true);
        initViews();
        initData();
        initListeners();
    }

    /**
     * Connected only while a login is running. When the network drops, it closes the progress hud
     * and shows a toast through ModuleCenter.runAsync. In every case it disconnects itself, so
     * only the first status change after a login starts is handled.
     */
    public void onNetworkStatusChanged(Boolean status) {
        if (!status) {
            ModuleCenter.runAsync(new Runnable() {
                @Override
                public void run() {
                    mLoginViewFlipper.closeProgressHud();
                    YToast.show(R.string.network_exception);
                }
            });
        }
        removeNetworkStatusChangedEvent();
    }

    private void initViews(){
        mAccountEdit = new YView<EditText>(this, R.id.account_edit);
        mPasswordEdit = new YView<EditText>(this, R.id.password_edit);
        mLoginButton = new YView<Button>(this, R.id.login_button);
        mCloseButton = new YView<ImageButton>(this, R.id.login_close);
        mPopupImageButton = new YView<ImageView>(this, R.id.popupwindow);
        mTipText = new YView<TextView>(this, R.id.tip_text);
        mRegisterText = new YView<TextView>(this, R.id.register_textview);
        mForgetPassword = new YView<TextView>(this, R.id.forget_password);
        mAccountLayout = new YView<RelativeLayout>(this, R.id.account_layout);
        mIdentifyingLayout = new YView<LinearLayout>(this, R.id.identifying_layout);
        mIdentifyingEdit = new YView<EditText>(this, R.id.identifying_edit);
        mIdentifyingImage= new YView<ImageView>(this, R.id.identifying_image);
        mDefaultAvatar = new YView<ImageView>(this, R.id.not_logged_in_default);
    }
    
    private void initData(){
    	newListView();
    }

    private void initListeners(){
        mCloseButton.get().setOnClickListener(this);    	
        mPopupImageButton.setOnClickListener(this);
        mRegisterText.get().setOnClickListener(this);
        mForgetPassword.get().setOnClickListener(this);
        mLoginButton.get().setOnClickListener(this);
        mAccountEdit.get().setOnTouchListener(this);
        mPasswordEdit.get().setOnTouchListener(this);
        // Any touch on the form or either edit field closes an open drop-down; onTouch returns
        // false so the field still receives the touch.
        setOnTouchListener(this);
        mAccountEdit.get().addTextChangedListener(new TextWatcher() {           
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Clearing the account also clears the password, so a saved password is never left
                // behind without its account.
                if (mAccountEdit.get().length() == 0) {
                    mPasswordEdit.get().setText("");
                }
                // A filled-in or submitted password belongs to the previous account, so any change
                // to the account discards it.
                if(mIsLogged) {
                    mIsLogged = false;
                    mPasswordEdit.get().setText("");
                }
                mTipText.get().setVisibility(INVISIBLE);
                mTipText.get().setText("");
                popupWindowIsShowing();
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mPasswordEdit.get().addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The first edit after a filled-in or submitted password clears the whole field
                // rather than editing it. The nested setText("") fires this watcher again, but
                // mIsLogged is already false, so it does not loop.
                if(mIsLogged) {
                    mIsLogged = false;
                    mPasswordEdit.get().setText("");
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });
        
        mPasswordEdit.get().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // The keyboard's Done action starts the same login as the login button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                    result = true;
                }
                return result;
            }
        });
    }

    public void setParentView(LoginViewFlipper parent){
        mLoginViewFlipper = parent;
    }

    @Override
    public void onClick(View v) {
        // While the drop-down is open, a click only closes it (popupWindowIsShowing returns true)
        // and the button's own action is skipped.
        if(!popupWindowIsShowing()) {
            switch(v.getId()) {
            case R.id.login_close:
                // The timer and network subscription are dropped before the dialog closes, so no
                // later callback reaches a closed dialog.
                mLoginViewFlipper.cancelTimer();
                removeNetworkStatusChangedEvent();
                LoginDialog.close();
                break;
                
            case R.id.popupwindow:
                // The list is refreshed before showing, so saved accounts added or removed since
                // the last query appear.
                asyncQuery();
                showPopupWindow();
                break;
                
            case R.id.login_button:
                login();
                break;
                
            case R.id.forget_password:
                mLoginViewFlipper.openWebPage(getResources().getString(R.string.forget_password_url));
                break;
                
            case R.id.register_textview:
                mLoginViewFlipper.displayRegisterView();
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        popupWindowIsShowing();
        return false;
    }
    
     /**
      * Returns true only when a drop-down was open and has just been dismissed; it also resets the
      * arrow icon to its plain state.
      */
     private boolean popupWindowIsShowing() {
         boolean result = false;
         
        if(mPopupWindow!=null && mPopupWindow.isShowing()){
            mPopupImageButton.get().setImageResource(R.drawable.icon_login_dropdown);
            mPopupWindow.dismiss();
            mPopupWindow = null;
            result = true;
        }
        
        return result;
    }
    
    
    private void showPopupWindow() {
        // The blue arrow appears only when there is at least one saved account; the popup opens
        // anyway and may be empty.
        if(mAccountsAdapter!=null && !mAccountsAdapter.isEmpty())
            mPopupImageButton.get().setImageResource(R.drawable.icon_login_dropdown_blue);
        
        if(mPopupWindow == null) {
            // The popup matches the width of the account row and drops down below it; if one
            // already exists, nothing new is shown.
            mPopupWindow = new PopupWindow(mListView, mAccountLayout.get().getWidth(), LayoutParams.WRAP_CONTENT);
            mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_border_rounded_bg));
            mPopupWindow.showAsDropDown(mAccountLayout.get());
         }
    }
    
    private void newListView() {
        mAccountsAdapter = new YArrayAdapter<UserLoginData>(getContext(), R.layout.popup) {
           
            @Override
            protected void bindView(View view, final UserLoginData item) {
                TextView accountText = (TextView) view.findViewById(R.id.yyAccount);
                ImageView deleteImage = (ImageView)view.findViewById(R.id.deleteImage);
                
                accountText.setText(item.username);
                accountText.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        setFakeInfo(item);
                        historyLogin(item.username);
                        if(mPopupWindow!=null){
                            mPopupWindow.dismiss();
                            mPopupWindow = null;
                        }                        
                    }
                });
                
                deleteImage.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.is_delete_account)).
                              setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() 
                              {
                                  public void onClick(DialogInterface dialog, int which) {
                                  }}).
                              setPositiveButton(getContext().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                          
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      String delName=item.username;
                                      // If the deleted account is the one in the account field,
                                      // both fields are cleared so its stored password is not left
                                      // filled in.
                                      if(delName.equals(mAccountEdit.get().getText().toString())){
                                          mAccountEdit.get().setText("");
                                          mPasswordEdit.get().setText("");
                                      }                                      
                                      // The account is removed from the login model, deleted from
                                      // the local database asynchronously, and removed from the
                                      // adapter so the open list updates.
                                      LoginModel.removeAccount(delName);
                                      SqlHelper.asyncDelete(getContext(), item);
                                      removeData(item);
                                     
                                      }}).create().show();
                      
                    }
                });
            }
        };
        
        // Fills the adapter before the ListView exists; the list picks up the data when the
        // adapter is attached.
        asyncQuery();
        mListView = new ListView(getContext());
        mListView.setAdapter(mAccountsAdapter);
        mListView.setDivider(new ColorDrawable(Color.rgb(220, 220, 220)));
        mListView.setDividerHeight(1);
    }
    
    @SuppressLint("DefaultLocale") 
    private void login() {
        mCurrentAccount = mAccountEdit.get().getText().toString();
        mCurrentPassword = mPasswordEdit.get().getText().toString();
        
        // If the typed account and password exactly match a saved entry (for example, after
        // setFakeInfo filled them), login goes through history login by name instead of sending
        // the password. This match is case-sensitive and uses the account as typed.
        if(checkHistoryAccount(mCurrentAccount, mCurrentPassword)){
            historyLogin(mCurrentAccount);
            mIsLogged = true;
            return;
        }
        
        // When the parent's checkout rejects the fields, the avatar animation plays and the tip
        // text it was given is made visible.
        if(!mLoginViewFlipper.checkout(mAccountEdit.get(), mPasswordEdit.get(), null, mTipText.get(), true)) {
            startAvatarAnimation();
            mTipText.setVisibility(VISIBLE);
            return;
        }

        if(mIdentifyingLayout.getVisibility() == VISIBLE) {
            String password = mIdentifyingEdit.get().getText().toString();
            mLoginViewFlipper.showProgressHud(getResources().getString(R.string.logining));
        } else {
            // The account is lowercased with Locale.ENGLISH, so the result does not depend on the
            // device locale; the password is sent as typed.
            String account = mAccountEdit.get().getText().toString().toLowerCase(Locale.ENGLISH);
            String password = mPasswordEdit.get().getText().toString();

            startLogin(account, password);
        }
    }
    
    /**
     * Without network, only a toast is shown and nothing is subscribed. Otherwise the event
     * subscriptions are added before the call, so a quick result is not missed.
     */
    private void startLogin(String account, String password) {
        if (!Ln.isNetworkAvailable()) {
            YToast.show(R.string.network_unavailable);
        } else {
            addNetworkStatusChangedEvent();
            addLoginEvent();
            mLoginViewFlipper.showProgressHud(getResources().getString(R.string.logining));
            logining(account, password);
            // Marks the password as submitted, so editing either field afterwards clears it.
            mIsLogged = true;
        }
    }
    
    private void logining(String account, String password) {
        mTipText.get().setVisibility(INVISIBLE);
        mTipText.get().setText("");
        ModuleCenter.callInterface(E_Interface_Biz.E_userLogin, new Object[]{account,password});
    }
    
    /**
     * Runs on whichever thread delivers the event, so UI updates that go to the flipper and tip
     * text use ModuleCenter.runAsync.
     */
    private void endLogin(LoginResult loginAckResult){
        Log.e("padlogin", " NotLoggedInView endLogin = " + loginAckResult.name() );
        if(loginAckResult == LoginResult.LoginResultSucceeded) {
            // A success event is trusted only if Ln also reports a logged-in user; otherwise it
            // shows the same error as a wrong password.
            if(Ln.isUserLogined()){
                ModuleCenter.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        mLoginViewFlipper.displayLoggedInView(true);
                    }
                });
            }else{
                asyncRun(R.string.error_account_or_password);
            }
        } else if(loginAckResult == LoginResult.LoginResultPasswdError ||
                loginAckResult == LoginResult.LoginResultUserNonexist) {
            asyncRun(R.string.error_account_or_password);
        } else if(loginAckResult == LoginResult.LoginResultNoNetwork) {
            asyncRun(R.string.str_join_net);
        }else {
            asyncRun(R.string.login_failed);
        }

        // After any result, the code entry layout is hidden, the subscriptions are removed, and
        // the next attempt adds them again.
        mIdentifyingLayout.setVisibility(GONE);
        mIdentifyingEdit.get().setText("");
        removeLoginEvent();
        removeNetworkStatusChangedEvent();
    }

    /**
     * Assumes the avatar background is an AnimationDrawable. Stopping before starting restarts it
     * from the first frame even if it is still running. The phone also vibrates for 200 ms.
     */
    private void startAvatarAnimation() {
        ((AnimationDrawable)mDefaultAvatar.get().getBackground()).stop();
        ((AnimationDrawable)mDefaultAvatar.get().getBackground()).start();

        Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    /**
     * id is a string resource shown in the tip text. The password is cleared so the user must type
     * it again after a failure.
     */
    private void asyncRun(final int id) {
        ModuleCenter.runAsync(new Runnable() {
            @Override
            public void run() {
                mLoginViewFlipper.closeProgressHud();
                startAvatarAnimation();
                mTipText.get().setText(getResources().getString(id));
                mTipText.get().setVisibility(VISIBLE);
                mPasswordEdit.get().setText("");
            }
        });
    }
    
    /**
     * Runs synchronously on the calling thread despite its name. A null list leaves the adapter
     * untouched; otherwise the adapter contents are replaced with new entries holding each
     * account's name and password.
     */
    private void asyncQuery() {
        List<AccountInfo> accountArray = (List<AccountInfo>) ModuleCenter.callInterface(E_Interface_Biz.E_GetAccountList);
        if (accountArray != null) {
            List<UserLoginData> data = new ArrayList<UserLoginData>();
            for (AccountInfo info : accountArray) {
                UserLoginData newUser = new UserLoginData();
                newUser.username = info.name;
                newUser.password = info.password;
                data.add(newUser);
            }
            if (!mAccountsAdapter.isEmpty()) {
                mAccountsAdapter.clear();
            }
            mAccountsAdapter.addAll(data);
            mAccountsAdapter.notifyDataSetChanged();
            Log.e("padlogin", "  accountArray length = " + accountArray.size());
        } else {
            Log.e("padlogin", " accountArray == null;");
        }
    }
    
    /**
     * Puts the account in the field with an empty password and hides any earlier tip.
     */
    public void display(String account){
        setUserEditInfo(account, "");
        mTipText.get().setVisibility(INVISIBLE);
        mTipText.get().setText("");
    }
    
    /**
     * Looks up a saved entry by exact username; if none matches, the fields stay unchanged.
     */
    public void displayFakeInfo(String account) {
        for (int i = 0; i < mAccountsAdapter.getCount(); i++) {
            UserLoginData item = mAccountsAdapter.getItem(i);
            if(account.equals(item.username)){
                setFakeInfo(item);
                break;
            }
        }
    }
    
    public void setUserEditInfo(String account, String password) {
        Log.e("padlogin", " setUserEditInfo ");
        mAccountEdit.get().setText(account);
        mPasswordEdit.get().setText(password);
    }
    
    public void saveUserData(String username, String password) {
        // Stamped with the current time; the database write is asynchronous, but the adapter is
        // updated at once.
        UserLoginData user = new UserLoginData(username, password, System.currentTimeMillis());
    	SqlHelper.asyncCreateOrUpdate(getContext(), user);
    	addData(user);
    }
    
    private void setFakeInfo(UserLoginData item) {
        Log.e("padlogin", " setFakeInfo = " + item.username);
        setUserEditInfo(item.username, item.password);
        mCurrentAccount = item.username;
        mCurrentPassword = item.password;
        mIsLogged = true;
    }
    
    /**
     * Keeps one entry per username: an existing entry for the same name is removed and the new one
     * appended at the end, so saving "alice" twice leaves a single, newest "alice".
     */
    private void addData(UserLoginData user) {
    	UserLoginData res = isRepeatingData(user);
    	if(res!=null) {
    		mAccountsAdapter.remove(res);
    	}
        mAccountsAdapter.add(user);
        mAccountsAdapter.notifyDataSetChanged();
    }
    
    private void removeData(UserLoginData user) {
		mAccountsAdapter.remove(user);
		mAccountsAdapter.notifyDataSetChanged();
    }
    
    /**
     * Returns the first adapter item with the same username, or null; passwords are not compared.
     */
    private UserLoginData isRepeatingData(UserLoginData user) {
        for (int i = 0; i < mAccountsAdapter.getCount(); i++) {
            UserLoginData item = mAccountsAdapter.getItem(i);
            if(item.username.equals(user.username)){
            	return item;
            }
        }    
        return null;
    }
    
    /**
     * True only when some saved entry matches both account and password exactly; an entry with a
     * matching name but a different password does not count.
     */
    private boolean checkHistoryAccount(String account, String password){
        for (int i = 0; i < mAccountsAdapter.getCount(); i++) {
            if(mAccountsAdapter.getItem(i).username.equals(account)){
                if(mAccountsAdapter.getItem(i).password.equals(password)){
                    return true;
                }
            }
        }
        return false;
    }
    
    private void addLoginEvent() {
         ModuleCenter.addEventTo(E_Event_Biz.E_LoginSuccessful, this, "onLoginSuccessful");
         ModuleCenter.addEventTo(E_Event_Biz.E_LoginFailed, this, "onLoginFailed");
         ModuleCenter.addEventTo(E_Event_Biz.E_ImageCodeReq, this, "onLoginImageCodeReq");
        
    }
    private void removeLoginEvent() {
        
         ModuleCenter.removeEventFrom(E_Event_Biz.E_LoginSuccessful, this, "onLoginSuccessful");
         ModuleCenter.removeEventFrom(E_Event_Biz.E_LoginFailed, this, "onLoginFailed");
         ModuleCenter.removeEventFrom(E_Event_Biz.E_ImageCodeReq, this, "onLoginImageCodeReq");       
    }
    
    private void historyLogin(String name) {
        if (!Ln.isNetworkAvailable()) {
            YToast.show(R.string.network_unavailable);
        } else {
            addNetworkStatusChangedEvent();
            addLoginEvent();
            mLoginViewFlipper.showProgressHud(getResources().getString(R.string.logining));           
            mTipText.get().setVisibility(INVISIBLE);
            mTipText.get().setText("");
            ModuleCenter.callInterface(E_Interface_Biz.E_HistoryLogin, new Object[]{name});
        }       
    }
    
    private boolean isAccountInHistory(String name){
    	// Asks the account list interface on every call; entries with an empty name never match.
    	List<AccountInfo> accountArray = (List<AccountInfo>) ModuleCenter.callInterface(E_Interface_Biz.E_GetAccountList);
    	if(accountArray != null){
			for(AccountInfo info : accountArray){
				if(!TextUtils.isEmpty(info.name) && info.name.equals(name)){
					return true;
				}
			}
    	}
    	return false;
    }
 
    private void addNetworkStatusChangedEvent(){
        // Connected by method name, so onNetworkStatusChanged must keep that exact name and a
        // Boolean parameter.
        Event.NetworkStatusChanged.connect(this, "onNetworkStatusChanged");
    }

    private void removeNetworkStatusChangedEvent() {
        Event.NetworkStatusChanged.disconnect(this, "onNetworkStatusChanged");
    }
}
