/*
 * Carries one login attempt: the account type, the username, the password passed through
 * StringUtils hashing unless the type is ThirdParty or ThirdPartyAuto, and a result that starts as
 * INVALID_REQ. The result is held in an AtomicReference, so a value set on one thread is seen by
 * readers on another. Equality and hashing treat every guest request as the same; for other types
 * they compare username and stored password only.
 */
package com.duowan.mobile.login;

import com.duowan.mobile.utils.StringUtils;

import java.util.concurrent.atomic.AtomicReference;

public class BaseLoginRequest implements Cloneable {
	private final String mUser;
	private final String mPass;
	private AccountType mLoginType;
	private AtomicReference<LoginResult> mResult = new AtomicReference<LoginResult>(LoginResult.INVALID_REQ);

	public BaseLoginRequest(AccountType type, String username, String password) {
		mLoginType = type;
		mUser = username;
		if (password != null) {
			// third-party credentials are kept as given, others are hashed
			if (type != AccountType.ThirdParty && type != AccountType.ThirdPartyAuto) {
				mPass = StringUtils.getHashIfPassIsPlainText(password);
			} else {
				mPass = password;
			}
		} else {
			mPass = null;
		}
	}

	public AccountType getLoginType() {
		return mLoginType;
	}

	public String getUsername() {
		return mUser;
	}

	public String getPassword() {
		return mPass;
	}

	public void setResult(LoginResult result) {
		this.mResult.set(result);
	}

	public LoginResult getResult() {
		return mResult.get();
	}

	@Override
	public BaseLoginRequest clone() {
		// Builds a fresh request from the stored password, so the copy's result is back to
		// INVALID_REQ and the password goes through the constructor's hashing step again.
		return new BaseLoginRequest(mLoginType, mUser, mPass);
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof BaseLoginRequest) {
			BaseLoginRequest loginRequest = (BaseLoginRequest) o;
			if (mLoginType == AccountType.Guest) {
				return loginRequest.mLoginType == AccountType.Guest;
			} else {
				return StringUtils.equal(mUser, loginRequest.mUser) && StringUtils.equal(mPass, loginRequest.mPass);
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (mLoginType == AccountType.Guest) {
			return mLoginType.hashCode();
		} else {
			// Requests equal by username and password build the same string, so they share a hash
			// as equals requires.
			return (mUser + mPass).hashCode();
		}
	}
}
