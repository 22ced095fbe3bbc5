/*
 * Applies a server login acknowledgement to client state: it marks the connection online only on
 * success and copies the ack's uid, cookie, ISP and proxy lists into the LoginInfo singleton. For
 * non-guest logins it also records the passport and hands the ack's ticket to UAuth. The result
 * code then sets whether the password is valid. A successful non-guest login is saved to the
 * account database by deleting any row for the username and then saving a new one, with the
 * calling thread blocked until the save completes.
 */
package com.duowan.mobile.login;

import android.util.Log;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.model.accountdb.AccountDBHelper;
import com.duowan.mobile.model.accountdb.AccountManager;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.uauth.UAuth;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class LoginInfoHelper {
	public static void setLoginInfo(ConnectManager connMgr, LoginProtoParser.LoginAck ack, LoginRequest baseLoginRequest) {
		boolean isGuest;
		// A uid in the ack decides guest status on its own; only without one does the request's
		// account type decide.
		if (ack.uid != null) {
			isGuest = ConnectManager.isGuestUid(ack.uid);
		} else if (baseLoginRequest.getLoginType() == AccountType.Guest) {
			isGuest = true;
		} else {
			isGuest = false;
		}

		connMgr.setOnline(ack.result == LoginProtoParser.LoginAckResult.LOGIN_SUCCESS);
		String username = baseLoginRequest.getUsername();
		String password = baseLoginRequest.getPassword();
		YLog.info("login", "Login for %s, result = %s", username, ack.result);
		YLog.debug("login", "Current user's uid = %d", ack.uid);
		final LoginInfo loginInfo = LoginInfo.getInstance();
		loginInfo.setLoginAsMobile(StringUtils.isNameMatchMobilePattern(ack.passport));
		loginInfo.setBasicInfo(username, password, baseLoginRequest.getLoginType());
		// A missing uid or cookie key version is stored as 0.
		loginInfo.setUid(ack.uid == null ? 0 : ack.uid);
		loginInfo.setIspType(ack.client_isp);
		loginInfo.setCookie(ack.cookie);
		loginInfo.setMediaProxyServerList(FP.toList(ack.media_proxy_entry));
		loginInfo.setCookieVer(ack.cookie_keyver == null ? 0 : ack.cookie_keyver);
		loginInfo.setDownloadProxy(LoginInfo.ProxyType.Image, ack.image_download_url_list);
		loginInfo.setUploadProxy(LoginInfo.ProxyType.Image, ack.image_upload_url_list);
		loginInfo.setDownloadProxy(LoginInfo.ProxyType.Picture, ack.picture_download_url_list);
		loginInfo.setUploadProxy(LoginInfo.ProxyType.Picture, ack.picture_upload_url_list);
		loginInfo.setDownloadProxy(LoginInfo.ProxyType.Voice, ack.voice_download_url_list);
		loginInfo.setUploadProxy(LoginInfo.ProxyType.Voice, ack.voice_upload_url_list);
		if (!isGuest) {
			final String passport;
			// Passport falls back from the ack's udb to its passport field and finally to the
			// username given in the request.
			if (ack.udb != null) {
				passport = ack.udb;
			} else if (ack.passport != null) {
				passport = ack.passport;
			} else {
				passport = username;
			}
			loginInfo.setPassport(passport);
			loginInfo.setLoginState(baseLoginRequest.getLoginState());
			loginInfo.setOpenId(baseLoginRequest.getOpenId());
			// Update ticket in UAuth
			if (ack.ticket != null) {
				Log.i("ticket_trace", "ticket in LoginAck for " + passport + ", length = " + ack.ticket.length);
				// Stored under the same passport just set on LoginInfo, together with the
				// request's password.
				UAuth.setTicket(passport, password, ack.ticket);
			} else {
				Log.w("ticket_trace", "No ticket in LoginAck for " + username);
				YLog.warn("login", "there is no ticket in LoginAck");
			}
		}

		// Results not listed leave the password-valid flag as it was.
		switch (ack.result) {
		case LOGIN_SUCCESS:
			loginInfo.setPasswordValid(true);
			YLog.debug("login", "YYConnectImpl.setOnline, isGuest = %b, uid = %d, username = %s", isGuest, ack.uid, username);
			if (!isGuest) {
				saveAccountInfo(loginInfo);
			}
			break;
		case PASSWD_ERROR:
		case USER_NONEXIST:
		case USER_FREEZE:
		case USER_GLOBALBAN:
		case USER_KICK:
			loginInfo.setPasswordValid(false);
			break;
		}
	}

	private static void saveAccountInfo(LoginInfo loginInfo) {
		// Does nothing when the login config disables saved accounts.
		if (ServiceConfig.getInstance().getLoginConfig().isSaveAccountEnabled()) {
			final AccountDBHelper.AccountInfo account = new AccountDBHelper.AccountInfo();
			account.uid = loginInfo.getUid();
			account.username = loginInfo.getUsername();
			account.password = StringUtils.getHashIfPassIsPlainText(loginInfo.getPassword());
			account.passport = loginInfo.getPassport();
			account.mobile = StringUtils.getMobileFromName(account.passport);
			account.timeStamp = System.currentTimeMillis();
			account.setGender(2);
			// Deleting first and saving in the delete callback keeps one row per username; the
			// latch is counted down only in the save callback, so this method returns only after
			// the new row is written.
			final CountDownLatch latch = new CountDownLatch(1);
			AccountManager.getInstance().deleteAccount(account.username, new OnSqlOpListener() {
				@Override
				public void onDone(int rowId) {
					printAccounts("AfterDelete");
					AccountManager.getInstance().saveAccount(account, new OnSqlOpListener() {
						@Override
						public void onDone(int rowId) {
							latch.countDown();
							printAccounts("AfterSave");
						}
					});
				}
			}, false);
			try {
				// Blocks the calling thread; an interrupt is logged and the method carries on
				// without waiting further.
				latch.await();
			} catch (InterruptedException e) {
				YLog.error(LoginInfoHelper.class, "Exception when operate account DB : %s", e);
			}
			YLog.debug("login", "YYConnectImpl.saveAccountInfo, username = %s, passport = %s", account.username, account.passport);
		}
	}

	private static void printAccounts(String caller) {
		// Runs only in debuggable builds, logging each stored account tagged with the caller's
		// label, or one line when there are none.
		if (ServiceConfig.getInstance().isDebuggable()) {
			List<AccountDBHelper.AccountInfo> accounts = AccountManager.getInstance().getAccounts();
			if (FP.empty(accounts)) {
				YLog.debug(LoginInfoHelper.class, "Empty accounts. %s", caller);
			} else {
				for (AccountDBHelper.AccountInfo account : accounts) {
					YLog.debug(LoginInfoHelper.class, "%s Account info %s", caller, account);
				}
			}
		}
	}
}
