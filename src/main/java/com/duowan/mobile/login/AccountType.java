package com.duowan.mobile.login;

/** The kind of account a login request is for. */
public enum AccountType {
    None, Guest, User, UserAuto, UserRelogin, ThirdParty, ThirdPartyAuto, Other
}
