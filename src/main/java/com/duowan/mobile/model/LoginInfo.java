/*
 * Holds the current account's login data in one instance shared by the whole process: a mobile and
 * a regular credential pair chosen by mLoginAsMobile, plus uid, ISP choice, password validity,
 * cookie, open id, login state and proxy lists. The constructor clears the fields and loads what
 * Config last saved, decrypting it through CipherHelper. Many setters change state under the
 * instance lock and then call save(), which, when account saving is enabled, hands mSaveTask to
 * YService.asyncRun so that saveInfo writes the encrypted state back to Config. Cookie, cookie
 * version, passport and proxy lists are never written to Config, and changing credentials through
 * setBasicInfo or marking the password invalid calls reset.
 */
package com.duowan.mobile.model;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.parser.BaseNativeParser;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.service.Config;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.CipherHelper;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class LoginInfo {
	
	public enum ProxyType {
		Image, Picture, Voice,
	}
	
	/**
	 * Created when the class is loaded, so the constructor's loadLastInfo reads ServiceConfig and
	 * Config the first time LoginInfo is used; both must be ready by then.
	 */
	private static final LoginInfo sInstance = new LoginInfo();
	
	//mobile login
	private boolean mLoginAsMobile;
	private String mUserMobile;
	private String mPassMobile;

	private String mUsername;
	private String mPassword;
	private BaseNativeParser.IspType mIspType = BaseNativeParser.IspType.ISP_AUTO_DETECT;
	
	private boolean mIsPasswordValid;
	
	private String mPassport;
	
	
	/**
	 * Never null after the constructor's reset, because setCookie stores an empty array for null,
	 * so once cleared getCookie returns an empty copy rather than null.
	 */
	private byte[] mCookie;
	/**
	 * Set to -1 by reset until setCookieVer is called.
	 */
	private int mCookieVer;
	
	private int mUid;
	
	private final List<LoginProtoParser.ServerInfo> mMediaProxyServerList = new ArrayList<LoginProtoParser.ServerInfo>();
	
	/**
	 * The login state and open id use AtomicReference so their getters and setters work without
	 * the instance lock; saveInfo still reads them while holding the lock.
	 */
	private AtomicReference<BaseNativeParser.UserStateDetail> mLoginState = new AtomicReference<BaseNativeParser.UserStateDetail>();
	
	private AtomicReference<String> mOpenId = new AtomicReference<String>();
	
	/**
	 * ConcurrentHashMap lets the proxy lists be set and read from any thread without the instance
	 * lock; get returns null for a type that was never set.
	 */
	private final ConcurrentHashMap<ProxyType, List<String>> mDownloadProxyMap = new ConcurrentHashMap<ProxyType, List<String>>();
	private final ConcurrentHashMap<ProxyType, List<String>> mUploadProxyMap = new ConcurrentHashMap<ProxyType, List<String>>();
	
	private CipherHelper mCipher = new CipherHelper();
	/**
	 * Wraps saveInfo for YService.asyncRun. saveInfo takes the instance lock and reads the fields
	 * only when it runs, so each run writes the state current at that moment, not the state at the
	 * time save() was called.
	 */
	private Runnable mSaveTask = new Runnable() {
		
		@Override
		public void run() {
			saveInfo();
		}
	};
	
	private LoginInfo() {
		// The strings start as "" for when no saved data exists. reset must run before
		// loadLastInfo, or it would clear the uid, ISP and validity that were just loaded.
		mUsername = "";
		mPassword = "";
		mUserMobile = "";
		mPassMobile = "";
		reset();
		loadLastInfo();
	}

	public static LoginInfo getInstance() {
		return sInstance;
	}
	
	/**
	 * Clears the session data tied to the credentials; the credentials, passport, login state and
	 * open id are kept. It does not call save, so callers save afterwards.
	 */
	private synchronized void reset() {
		mUid = 0;
		mIspType = BaseNativeParser.IspType.ISP_AUTO_DETECT;
		mIsPasswordValid = false;
		setCookie(null);
		mCookieVer = -1;
	}
	
	public void setDownloadProxy(ProxyType type, List<String> url) {
		// A null list is ignored, and the previous entry for that type stays.
		if (url != null)
			mDownloadProxyMap.put(type, FP.toList(url));
	}
	
	public List<String> getDownloadProxy(ProxyType type) {
		return mDownloadProxyMap.get(type);		
	}
	
	public void setUploadProxy(ProxyType type, List<String> url) {
		if (url != null)
			mUploadProxyMap.put(type, FP.toList(url));
	}
	
	public List<String> getUploadProxy(ProxyType type) {
		return mUploadProxyMap.get(type);		
	}

	public synchronized String getUsername() {
		// The mobile flag picks which credential pair is active; the other pair stays stored.
		return mLoginAsMobile ? mUserMobile : mUsername;
	}

	public synchronized String getPassword() {
		return mLoginAsMobile ? mPassMobile : mPassword;
	}

	public synchronized BaseNativeParser.IspType getIspType() {
		return mIspType;
	}

	/**
	 * Returns a copy so callers can't change the stored cookie.
	 */
	public synchronized byte[] getCookie() {
		byte[] cookie = null;
		if (mCookie != null) {
			cookie = new byte[mCookie.length];
			System.arraycopy(mCookie, 0, cookie, 0, mCookie.length);
		}
		return cookie;
	}

	public synchronized int getCookieVer() {
		return mCookieVer;
	}

	public synchronized boolean isPasswordValid() {
		return mIsPasswordValid;
	}

	public synchronized int getUid() {
		return mUid;
	}
	
	public int getMyUid() {
		// Guests get uid 0 here, while getUid still returns the stored value.
		return isGuest() ? 0 : getUid();
	}
	
	private boolean isGuest() {
		return ConnectManager.isGuestUid(mUid) || YService.getConnectManager().isGuestLogin();
	}
	
	public synchronized void resetPassword() {
		mPassMobile = "";
		mPassword = "";
	}
	
	public void setLoginState(BaseNativeParser.UserStateDetail state) {
		// Saved right away; saveInfo falls back to STATE_ONLINE when the state is null.
		mLoginState.set(state);
		save();
	}
	
	public BaseNativeParser.UserStateDetail getLoginState() {
		return mLoginState.get();
	}

	public synchronized boolean getLoginAsMobile() {
		return mLoginAsMobile;
	}
	
	public synchronized void setLoginAsMobile(boolean isMobile) {
		mLoginAsMobile = isMobile;
	}
	
	public synchronized String getPassport() {
		return mPassport;
	}
	
	public synchronized void setPassport(String passport) {
		mPassport = passport;
	}

	public synchronized String getPassportOrUsername() {
		String passportOrUsername = getPassport();
		// Falls back to the active username when FP.empty reports the passport empty.
		if(FP.empty(passportOrUsername)) {
			passportOrUsername = getUsername();
		}
		return passportOrUsername;
	}
	
	public synchronized void setBasicInfo(String username, String pass, AccountType type) {
		boolean isLogicIn = false;
		// Third-party passwords are kept as given; for every other account type the password goes
		// through getHashIfPassIsPlainText before it is compared and stored.
		if (type == AccountType.ThirdParty || type == AccountType.ThirdPartyAuto) {
			isLogicIn = true;
		}
		String password = isLogicIn ? pass : StringUtils.getHashIfPassIsPlainText(pass);
		if (mLoginAsMobile) {
			// A null argument leaves that field as it is. A changed value replaces the field and
			// calls reset, so the old account's uid, ISP, validity and cookie don't carry over; if
			// both fields change, reset simply runs twice.
			if (username != null && !StringUtils.equal(mUserMobile, username, true)) {
				mUserMobile = username;
				reset();
			}
			if (password != null && !StringUtils.equal(mPassMobile, password, false)) {
				mPassMobile = password;
				reset();
			}
		} else {
			if (username != null && !StringUtils.equal(mUsername, username, true)) {
				mUsername = username;
				// Emptying the regular username also clears the passport, so getPassportOrUsername
				// can't return the old account's passport.
				if (mUsername.length() == 0) {
					mPassport = "";
				}
				reset();
			}
			if (password != null && !StringUtils.equal(mPassword, password, false)) {
				mPassword = password;
				reset();
			}
		}
		// Saves even when nothing changed.
		save();
	}
	
	public synchronized void setIspType(BaseNativeParser.IspType type) {
		// A null type is ignored and nothing is saved.
		if(type != null) {
			mIspType = type;	
			save();
		}
	}

	public synchronized void setUid(int uid) {
		mUid = uid;
		save();
	}
	
	public synchronized void setPassword(String password) {
		// Unlike setBasicInfo, this always hashes and does not call reset, so the uid and cookie
		// stay.
		password = StringUtils.getHashIfPassIsPlainText(password);
		if (mLoginAsMobile) {
			mPassMobile = password;
		} else {
			mPassword = password;
		}
		save();
	}

	public synchronized void setPasswordValid(boolean isPasswordValid) {
		mIsPasswordValid = isPasswordValid;
		// An invalid password clears the session data through reset, which also leaves
		// mIsPasswordValid false.
		if (!isPasswordValid) {
			reset();
		}
		save();
	}

	public synchronized void setCookie(byte[] cookie) {
		// Stores a private copy, and null becomes an empty array; the cookie is never written to
		// Config.
		if (cookie == null) {
			mCookie = new byte[0];
		} else {
			mCookie = new byte[cookie.length];
			System.arraycopy(cookie, 0, mCookie, 0, cookie.length);
		}
	}

	public synchronized void setCookieVer(int cookieVer) {
		mCookieVer = cookieVer;
	}
	
	public synchronized List<LoginProtoParser.ServerInfo> getMediaProxyServerList() {
		// Returns the live list, not a copy, so later setMediaProxyServerList calls change what
		// holders of it see.
		return mMediaProxyServerList;
	}

	public synchronized void setMediaProxyServerList(List<LoginProtoParser.ServerInfo> serverList) {
		// Refills the list in place so references from getMediaProxyServerList stay valid; a null
		// serverList makes addAll throw NullPointerException after the list has already been
		// cleared.
		mMediaProxyServerList.clear();
		mMediaProxyServerList.addAll(serverList);
	}
	
	public void setOpenId(String openId) {
		mOpenId.set(openId);
		save();
	}
	
	public String getOpenId() {
		return mOpenId.get();
	}

	private void save() {
		// Does nothing when account saving is off; saveInfo checks the same flag again when it
		// runs.
		if (ServiceConfig.getInstance().getLoginConfig().isSaveAccountEnabled()) {
			YService.asyncRun(mSaveTask);
		}
	}

	private synchronized void saveInfo() {
		if (ServiceConfig.getInstance().getLoginConfig().isSaveAccountEnabled()) {
			Config config = Config.getInstance();
			// E_FLAG marks the entries as encrypted so that loadLastInfo decrypts them next time.
			config.setBoolean(Config.ENTRY.E_FLAG, true);
			config.setBoolean(Config.ENTRY.LOGIN_AS_MOBILE, mLoginAsMobile);
			
			config.setString(Config.ENTRY.PASSWORD_MOBILE, mCipher.encryptString(mPassMobile));
			config.setString(Config.ENTRY.USER_MOBILE, mCipher.encryptString(mUserMobile));
			
			config.setString(Config.ENTRY.USER_NAME, mCipher.encryptString(mUsername));
			config.setString(Config.ENTRY.PASSWORD, mCipher.encryptString(mPassword));
			
			// The ISP is stored by ordinal, so reordering the IspType constants changes what saved
			// values mean.
			config.setInt(Config.ENTRY.ISP_TYPE, mIspType.ordinal());
			config.setBoolean(Config.ENTRY.PASSWORD_IS_VALID, mIsPasswordValid);
			config.setString(Config.ENTRY.UID, mCipher.encryptInt(mUid));
			
			BaseNativeParser.UserStateDetail state = mLoginState.get();
	        // A login state that was never set is stored as STATE_ONLINE.
	        int userStateValue = (null == state) ? BaseNativeParser.UserStateDetail.STATE_ONLINE.value() : state.value();
			config.setInt(Config.ENTRY.LOGIN_STATE, userStateValue);
			
			config.setString(Config.ENTRY.OPEN_ID, mCipher.encryptString(mOpenId.get()));
		}

	}
	
	/**
	 * With E_FLAG set, values are decrypted. Otherwise plain values are read, E_FLAG is set and
	 * the plain credential entries are removed. saveInfo then writes them back encrypted at once.
	 */
	private synchronized void loadLastInfo(){
		if (ServiceConfig.getInstance().getLoginConfig().isSaveAccountEnabled()) {
			Config config = Config.getInstance();
			boolean efalg = config.getBoolean(Config.ENTRY.E_FLAG, false);
			if(efalg){
				mLoginAsMobile = config.getBoolean(Config.ENTRY.LOGIN_AS_MOBILE, false);
				
				mPassMobile = mCipher.decryptString(config.getString(Config.ENTRY.PASSWORD_MOBILE, ""));
				mUserMobile = mCipher.decryptString(config.getString(Config.ENTRY.USER_MOBILE, ""));
				
				mUsername = mCipher.decryptString(config.getString(Config.ENTRY.USER_NAME, ""));
				mPassword = mCipher.decryptString(config.getString(Config.ENTRY.PASSWORD, ""));
				mUid = mCipher.decryptInt(config.getString(Config.ENTRY.UID, ""), 2140000000);
				mIspType = BaseNativeParser.IspType.valueOf(config.getInt(Config.ENTRY.ISP_TYPE, BaseNativeParser.IspType.ISP_AUTO_DETECT.ordinal()));
				mIsPasswordValid = config.getBoolean(Config.ENTRY.PASSWORD_IS_VALID, false);
				mLoginState.set(BaseNativeParser.UserStateDetail.valueOf(config.getInt(Config.ENTRY.LOGIN_STATE, BaseNativeParser.UserStateDetail.STATE_ONLINE.value())));
				// OPEN_ID defaults to null, not "", before it is decrypted.
				String tempString = mCipher.decryptString(config.getString(Config.ENTRY.OPEN_ID,null));
				mOpenId.set(tempString);
				YLog.verbose(this, "LoginInfo:" + mUsername + "," + mUid);
			} else {
				// move old data to new place
				mLoginAsMobile = config.getBoolean(Config.ENTRY.LOGIN_AS_MOBILE, false);
				
				mPassMobile = config.getString(Config.ENTRY.PASSWORD_MOBILE, "");
				mUserMobile = config.getString(Config.ENTRY.USER_MOBILE, "");

				mUsername = config.getString(Config.ENTRY.USER_NAME, "");
				mPassword = config.getString(Config.ENTRY.PASSWORD, "");
				// getInt's default applies when no UID entry exists.
				mUid = config.getInt(Config.ENTRY.UID, 2140000000);

				mIspType = BaseNativeParser.IspType.valueOf(config.getInt(Config.ENTRY.ISP_TYPE, BaseNativeParser.IspType.ISP_AUTO_DETECT.ordinal()));
				mIsPasswordValid = config.getBoolean(Config.ENTRY.PASSWORD_IS_VALID, false);
				mLoginState.set(BaseNativeParser.UserStateDetail.valueOf(config.getInt(Config.ENTRY.LOGIN_STATE, BaseNativeParser.UserStateDetail.STATE_ONLINE.value())));
				mOpenId.set(config.getString(Config.ENTRY.OPEN_ID,null));
				YLog.verbose(this, "LoginInfo:" + mUsername + "," + mUid);
				
				// Only the credential, uid and open id entries are removed; the ISP, validity and
				// login state entries stay and are overwritten. saveInfo runs here on this thread
				// rather than through save(), and re-enters this object's lock, which Java allows.
				config.setBoolean(Config.ENTRY.E_FLAG, true);
				config.remove(Config.ENTRY.PASSWORD_MOBILE);
				config.remove(Config.ENTRY.USER_MOBILE);
				config.remove(Config.ENTRY.USER_NAME);
				config.remove(Config.ENTRY.PASSWORD);
				config.remove(Config.ENTRY.UID);
				config.remove(Config.ENTRY.OPEN_ID);
				saveInfo();
			}
			
		}
		
	}
}
