/*
 * Builds and sends one stage-result report. The Builder collects ids, versions and codes; build
 * turns them into a query string on the report URL prefix with a timestamp and a nonce; report
 * sends a GET with no listener. Call context before installed, since installed reads the local
 * version through it.
 */
package com.yy.yyappupdate.tasks;

import android.content.Context;

import com.yy.yyappupdate.AppUpdateInfo;
import com.yy.yyappupdate.http.Http;
import com.yy.yyappupdate.utility.UpdateInfoUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 向更新服务上报各阶段的结果（state：1成功/0失败，scode：阶段状态码）
 */
class UpdateResultReporter {
    private final String mUrl;

    private UpdateResultReporter(String url) {
        mUrl = url;
    }

    /**
     * 在调用线程上同步请求，不关心返回
     */
    void report() {
        // Http.get runs synchronously, so this blocks the calling thread until the request
        // finishes.
        Http.get(mUrl, null);
    }

    static class Builder {
        private Context mContext;
        private int mStateCode;
        private int mSCode;
        private String mPid;
        private String mSourceVersion;
        private String mSecretKey;
        private String mCultureName;
        private String mGuid;
        private String mTargetVersion;
        private String mRuleId;
        private String mForceLevel;

        Builder context(Context context) {
            mContext = context;
            return this;
        }

        Builder stateCode(int stateCode) {
            mStateCode = stateCode;
            return this;
        }

        Builder sCode(int sCode) {
            mSCode = sCode;
            return this;
        }

        /**
         * Also reads the result fields newVersion, ruleId and forceLevel, which stay null until
         * the query fills them and are then left out of the URL.
         */
        Builder initFromUpdateInfo(AppUpdateInfo info) {
            mPid = info.mDetailInfo.productId;
            mSourceVersion = info.mDetailInfo.sourceVersion;
            mSecretKey = info.mDetailInfo.secretKey;
            mCultureName = info.mDetailInfo.languageName;
            mGuid = info.mDetailInfo.uniqueId;
            mTargetVersion = info.newVersion;
            mRuleId = info.ruleId;
            mForceLevel = info.forceLevel;
            return this;
        }

        /**
         * 安装成功上报：没有请求信息，版本取当前安装的版本
         */
        Builder installed(String guid, String pid, String secretKey, String cn) {
            mGuid = guid;
            mPid = pid;
            mSecretKey = secretKey;
            mCultureName = cn;
            // Needs mContext to be set first; if installed runs before context, getLocalVersion
            // receives null.
            mSourceVersion = UpdateInfoUtil.getLocalVersion(mContext);
            // Target equals source because the new version is already the one installed.
            mTargetVersion = mSourceVersion;
            return this;
        }

        UpdateResultReporter build() {
            // A fourteen-digit local time, from year down to second. Locale.CHINA fixes the digits
            // and symbols but not the time zone, which stays the device default.
            String t = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
            StringBuilder url = new StringBuilder(UpdateInfoUtil.getUpdateReportUrlPrefix());
            // The nonce is computed from pid, sv, t and the secret key, so the same t must go into
            // the URL. The secret itself is never appended.
            url.append("pid=").append(UpdateInfoUtil.urlEncode(mPid))
                    .append("&sv=").append(UpdateInfoUtil.urlEncode(mSourceVersion))
                    .append("&t=").append(t)
                    .append("&nonce=").append(UpdateInfoUtil.generateNonce(mPid, mSourceVersion, t, mSecretKey))
                    .append("&guid=").append(UpdateInfoUtil.urlEncode(mGuid))
                    .append("&state=").append(mStateCode)
                    .append("&scode=").append(mSCode);
            // Optional fields are appended only when set; fl is added without encoding. For
            // example, stateCode(1) and sCode(1000) with no ruleId end in
            // "&state=1&scode=1000&tv=...".
            if (mTargetVersion != null) {
                url.append("&tv=").append(UpdateInfoUtil.urlEncode(mTargetVersion));
            }
            if (mRuleId != null) {
                url.append("&r=").append(UpdateInfoUtil.urlEncode(mRuleId));
            }
            if (mForceLevel != null) {
                url.append("&fl=").append(mForceLevel);
            }
            if (mCultureName != null) {
                url.append("&cn=").append(UpdateInfoUtil.urlEncode(mCultureName));
            }
            return new UpdateResultReporter(url.toString());
        }
    }
}
