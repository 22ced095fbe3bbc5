/*
 * Runs account registration against a remote service: it fetches the server clock, downloads an
 * image verify code, checks the user name, password and verify code, and then submits the
 * registration. The constructor starts the clock request. Its reply sets the client-minus-server
 * offset that every later OAuth signature is built with. getVerifyCode must succeed before
 * checkVerifyCode or doRegister, because both read the image id it stores. Replies arrive through
 * asynchronous handlers and reach listeners as success or fail events, with the server's numeric
 * code attached where one is parsed.
 */
package com.duowan.sdk.login;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.duowan.ark.module.Module;
import com.duowan.ark.util.L;
import com.duowan.ark.util.Utils;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.util.OAuthHelper;
import com.duowan.sdk.util.http.AsyncHttpRequest;
import com.duowan.sdk.util.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class LoginRegisterModule extends Module {

    /**
     * The service endpoints. Requests go to these https addresses, but each signature is computed
     * over the http form that httpsToHttp returns.
     */
    static final String KRegisterUrlServerTime = "https://account.example/message/oauth/client/time.do";
    static final String KRegisterUrlGetImage = "https://account.example/message/oauth/client/nsimg.do";
    static final String KRegisterUrlUserName = "https://account.example/message/oauth/client/exist.do";
    static final String KRegisterUrlPassword = "https://account.example/message/oauth/client/pswdlev.do";
    static final String KRegisterUrlCheckImage = "https://account.example/message/oauth/client/imgcheck.do";
    static final String KRegisterUrlRegister = "https://account.example/message/oauth/client/register.do";
    /**
     * Sent as appid in every request body, and signed on every request that carries a signature.
     */
    static final String KRegisterAppID = "YOUR_APP_ID";

    /**
     * 5 * 60 * 1000 evaluates to 300000.
     */
    static final int KRegisterTimeout = 5 * 60 * 1000;
    static final int KRegisterUserNameLength = 4;
    /**
     * The user-name rule ends in * and so also matches an empty string. The password rule ends in
     * + and needs at least one allowed character.
     */
    static final String KRegisterUserNameValidatorRule = "^[A-Za-z0-9_]*$";
    static final String KRegisterPasswordValidatorRule = "^[A-Za-z0-9~!@#$%^&*()`;:\"'<>,./?\\|\\{\\}\\[\\]\\_\\+\\-\\=\\\\]+$";
    static final String KRegisterSpecialWords = "!#$%&()*+,-.:<>?@/[]^`{|}'\"=";

    /**
     * Client clock minus server time, passed to every OAuth signature. It stays 0 until the clock
     * request succeeds, and a failed request leaves the previous value in place.
     */
    private long mLocalRelativeTimeDiff = 0;

    /**
     * Id and image bytes from the latest getVerifyCode reply. It stays null until a reply parses,
     * and is set back to null when a later reply fails to parse.
     */
    private Properties.VerifyCodeInfo mVerifyCodeInfo = null;

    static final String NewRegisterUrl = "https://register.example/reg/mix/mobile/index.do";
    static final String RegisterSuffix = "?appid=YOUR_APP_ID&action=4&busiurl=https://security.example&style=reg1";
    static final String registerAppId = "YOUR_APP_ID";

    public LoginRegisterModule() {
        mName = E_Const_Biz.moduleName("yy.login.register");
        // Starts the clock request at once. Any signed call made before its reply arrives is
        // signed with an offset of 0.
        getServerTime();
    }

    public void getServerTime() {
        L.debug(this, "getServerTime, start");
        // Passes a null signature, so mySendHttpRequest adds no Authorization header. This request
        // supplies the offset that the later signed calls depend on.
        mySendHttpRequest(KRegisterUrlServerTime,
            String.format("appid=%s", KRegisterAppID),
            null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    // An empty reply or the literal "-3" counts as failure. In that case the
                    // offset is not touched.
                    if (response.length() == 0 || response.equalsIgnoreCase("-3")) {
                        sendEvent(E_Event_Biz.E_LoginRegister_GetServerTime_Fail);
                        L.debug(this, "getServerTime, fail");
                        return;
                    }
                    long serverTime = Long.parseLong(response);
                    long clientTime = System.currentTimeMillis();
                    // For example, a client clock of 1500 and a server reply of 1000 give an
                    // offset of 500, and generateInfo then receives 500 for every later request.
                    mLocalRelativeTimeDiff = clientTime - serverTime;
                    sendEvent(E_Event_Biz.E_LoginRegister_GetServerTime_Sucess);
                    L.debug(this, "getServerTime, success");
                }

                @Override
                public void onFail(Exception e) {
                    sendEvent(E_Event_Biz.E_LoginRegister_GetServerTime_Fail);
                    L.debug(this, "getServerTime, fail");
                }
            });
    }

    public void getVerifyCode() {
        // Must run on the main thread. The reply replaces mVerifyCodeInfo, which checkVerifyCode
        // and doRegister read later.
        Utils.assertInMainThread("call getVerifyCode in main thread!");
        L.debug(this, "getVerifyCode, start");
        OAuthHelper oauthHelper = new OAuthHelper();
        oauthHelper.setGenerateValue("appid", KRegisterAppID);
        // Only appid is signed here, matching the single field in the body.
        String oauth = oauthHelper.generateInfo(
            httpsToHttp(KRegisterUrlGetImage), mLocalRelativeTimeDiff);
        mySendHttpRequest(KRegisterUrlGetImage,
            String.format("appid=%s", KRegisterAppID),
            oauth, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    if (response.length() == 0) {
                        sendEvent(E_Event_Biz.E_LoginRegister_GetVerifyCode_Fail);
                        L.debug(this, "getVerifyCode, fail");
                    } else {
                        // Keeps the parsed id for later checks. Each new image replaces the id, so
                        // the user must type the text of the most recent image.
                        mVerifyCodeInfo = getVerifyCodeInfo(response);
                        if (mVerifyCodeInfo == null) {
                            sendEvent(E_Event_Biz.E_LoginRegister_GetVerifyCode_Fail);
                            L.debug(this, "getVerifyCode, fail");
                        } else {
                            // The decoded bitmap is published through Properties before the
                            // success event is sent, so listeners can read it when they handle
                            // that event.
                            Properties.verifyCodeImage.set(BitmapFactory.decodeByteArray(mVerifyCodeInfo.verifyCodeImage,
                                0, mVerifyCodeInfo.verifyCodeImage.length));
                            sendEvent(E_Event_Biz.E_LoginRegister_GetVerifyCode_Success);
                            L.debug(this, "getVerifyCode, sucess");
                        }
                    }
                }

                @Override
                public void onFail(Exception e) {
                    sendEvent(E_Event_Biz.E_LoginRegister_GetVerifyCode_Fail);
                    L.debug(this, "getVerifyCode, fail");
                }
            });
    }

    public void checkUserName(String userName) {
        L.debug(this, "checkUserName, start");
        OAuthHelper oauthHelper = new OAuthHelper();
        // Each value signed here must be the same string that the body below carries, form-encoded.
        // Change both together or the signature will not match.
        oauthHelper.setGenerateValue("username",
            Base64.encodeToString(userName.getBytes(), Base64.DEFAULT));
        oauthHelper.setGenerateValue("appid", KRegisterAppID);
        String oauth = oauthHelper.generateInfo(
            httpsToHttp(KRegisterUrlUserName), mLocalRelativeTimeDiff);
        // Base64.DEFAULT output can contain '+', '/', '=' and a trailing newline. Uri.encode
        // escapes these so the value survives form encoding.
        String body = String.format("username=%s&appid=%s",
            Uri.encode(Base64.encodeToString(userName.getBytes(), Base64.DEFAULT)),
            KRegisterAppID);
        mySendHttpRequest(KRegisterUrlUserName, body,
            oauth, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    if (response.length() == 0) {
                        sendEvent(E_Event_Biz.E_LoginRegister_CheckUserName_Fail);
                        L.debug(this, "checkUserName, fail");
                    } else {
                        // The server's code is forwarded unchanged with the success event.
                        // Interpreting it is left to the listeners; this method does not check it.
                        Integer code = Integer.parseInt(response);
                        sendEvent(E_Event_Biz.E_LoginRegister_CheckUserName_Success, code);
                        L.debug(this, "checkUserName, success, code(%d)", code);
                    }
                }

                @Override
                public void onFail(Exception e) {
                    sendEvent(E_Event_Biz.E_LoginRegister_CheckUserName_Fail);
                    L.debug(this, "checkUserName, fail");
                }
            });
    }

    public void checkPassword(String userName, String password) {
        L.debug(this, "checkPassword, begin");
        OAuthHelper oauthHelper = new OAuthHelper();
        // Both values are signed in their raw Base64 form and sent Uri-encoded in the body,
        // following the pairing rule given in checkUserName.
        oauthHelper.setGenerateValue("password",
            Base64.encodeToString(password.getBytes(), Base64.DEFAULT));
        oauthHelper.setGenerateValue("username",
            Base64.encodeToString(userName.getBytes(), Base64.DEFAULT));
        oauthHelper.setGenerateValue("appid", KRegisterAppID);
        String oauth = oauthHelper.generateInfo(
            httpsToHttp(KRegisterUrlPassword), mLocalRelativeTimeDiff);
        String body = String.format("password=%s&username=%s&appid=%s",
            Uri.encode(Base64.encodeToString(password.getBytes(), Base64.DEFAULT)),
            Uri.encode(Base64.encodeToString(userName.getBytes(), Base64.DEFAULT)),
            KRegisterAppID);
        mySendHttpRequest(KRegisterUrlPassword,
            body, oauth, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    if (response.length() == 0) {
                        sendEvent(E_Event_Biz.E_LoginRegister_CheckPassword_Fail);
                        L.debug(this, "checkPassword, fail");
                    } else {
                        // As with the user-name check, the reply is parsed to an integer and
                        // passed to listeners along with the success event.
                        Integer code = Integer.parseInt(response);
                        sendEvent(E_Event_Biz.E_LoginRegister_CheckPassword_Success, code);
                        L.debug(this, "checkPassword, sucess, code(%d)", code);
                    }
                }

                @Override
                public void onFail(Exception e) {
                    sendEvent(E_Event_Biz.E_LoginRegister_CheckPassword_Fail);
                    L.debug(this, "checkPassword, fail");
                }
            });
    }

    public void checkVerifyCode(String verifyCode) {
        L.debug(this, "checkVerifyCode, begin");
        OAuthHelper oauthHelper = new OAuthHelper();
        // Reads the id stored by the last successful getVerifyCode, so that call must have
        // completed first.
        oauthHelper.setGenerateValue("imgid", mVerifyCodeInfo.verifyCodeId);
        oauthHelper.setGenerateValue("imgtxt", verifyCode);
        oauthHelper.setGenerateValue("appid", KRegisterAppID);
        String oauth = oauthHelper.generateInfo(
            httpsToHttp(KRegisterUrlCheckImage), mLocalRelativeTimeDiff);
        // Here the id and the typed text go into the body exactly as they were signed, without
        // Uri.encode, so signature and body carry the same strings.
        String body = String.format("imgid=%s&imgtxt=%s&appid=%s",
            mVerifyCodeInfo.verifyCodeId, verifyCode, KRegisterAppID);
        mySendHttpRequest(KRegisterUrlCheckImage, body, oauth, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (response.length() == 0) {
                    sendEvent(E_Event_Biz.E_LoginRegister_CheckVerifyCode_Fail);
                    L.debug(this, "checkVerifyCode, fail");
                } else {
                    // The numeric code travels with the success event. Only an empty reply or a
                    // transport error produces the fail event.
                    Integer code = Integer.parseInt(response);
                    sendEvent(E_Event_Biz.E_LoginRegister_CheckVerifyCode_Success, code);
                    L.debug(this, "checkVerifyCode, sucess, code(%d)", code);
                }
            }

            @Override
            public void onFail(Exception e) {
                sendEvent(E_Event_Biz.E_LoginRegister_CheckVerifyCode_Fail);
                L.debug(this, "checkVerifyCode, fail");
            }
        });
    }

    public void doRegister(String userName, String password, String verifyCode) {
        L.debug(this, "doRegister, begin");
        OAuthHelper oauthHelper = new OAuthHelper();
        oauthHelper.setGenerateValue("username",
            Base64.encodeToString(userName.getBytes(), Base64.DEFAULT));
        oauthHelper.setGenerateValue("password",
            Base64.encodeToString(password.getBytes(), Base64.DEFAULT));
        // The image id and the typed text are the ones from the latest verify-code round.
        // Registration needs all five fields signed and sent together.
        oauthHelper.setGenerateValue("imgid", mVerifyCodeInfo.verifyCodeId);
        oauthHelper.setGenerateValue("imgtxt", verifyCode);
        oauthHelper.setGenerateValue("appid", KRegisterAppID);
        String oauth = oauthHelper.generateInfo(
            httpsToHttp(KRegisterUrlRegister), mLocalRelativeTimeDiff);
        String body = String.format("username=%s&password=%s&imgid=%s&imgtxt=%s&appid=%s",
            Uri.encode(Base64.encodeToString(userName.getBytes(), Base64.DEFAULT)),
            Uri.encode(Base64.encodeToString(password.getBytes(), Base64.DEFAULT)),
            mVerifyCodeInfo.verifyCodeId, verifyCode, KRegisterAppID);
        mySendHttpRequest(KRegisterUrlRegister,
            body, oauth, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    // Only the reply "0" counts as registered. An empty reply or any other text
                    // sends the fail event, and the raw reply is logged.
                    if (response.equalsIgnoreCase("0")) {
                        sendEvent(E_Event_Biz.E_LoginRegister_Register_Success);
                        L.debug(this, "doRegister, success");
                    } else {
                        sendEvent(E_Event_Biz.E_LoginRegister_Register_Fail);
                        L.debug(this, "doRegister, fail, code(%s)", response);
                    }
                }

                @Override
                public void onFail(Exception e) {
                    sendEvent(E_Event_Biz.E_LoginRegister_Register_Fail);
                    L.debug(this, "doRegister, fail");
                }
            });
    }

    public String generateRegisterUrl() {
        // Builds the web registration address by concatenating two constants, with no request
        // involved.
        return NewRegisterUrl + RegisterSuffix;
    }

    private static void mySendHttpRequest(String url, String data, String oauth,
                                          AsyncHttpResponseHandler responseHandler) {
        // Every request is sent with a form-encoded content type.
        Map<String, String> headMap = new HashMap<>();
        headMap.put("Content-Type", "application/x-www-form-urlencoded");
        // A null or empty signature leaves out the Authorization header, as happens for the clock
        // request.
        if (oauth != null && oauth.length() > 0) {
            headMap.put("Authorization", String.format("OAuth %s", oauth));
        }
        AsyncHttpRequest.request(url, data, headMap, responseHandler);
    }

    private String httpsToHttp(String url) {
        return url.replaceFirst("^https://", "http://");
    }

    private Properties.VerifyCodeInfo getVerifyCodeInfo(String content) {
        Properties.VerifyCodeInfo verifyCodeInfo = new Properties.VerifyCodeInfo();
        // A reply without '&' cannot hold both an id and an image, so null is returned and the
        // caller sends the fail event.
        if (content.indexOf("&") == -1) { // no '&' means wrong content
            verifyCodeInfo = null;
        } else {
            // For a reply shaped like "id=<a>&img=<b>", res is "id=<a>" and val is "img=<b>". Any
            // parts after the second '&' are ignored.
            String[] split = content.split("&");
            String res = split[0];
            String val = split[1];
            split = res.split("=");
            // Takes the text after the last '=' in the first part as the Base64 id, whatever key
            // comes before it.
            verifyCodeInfo.verifyCodeId = split[split.length - 1];

            try {
                verifyCodeInfo.verifyCodeId =
                    new String(Base64.decode(verifyCodeInfo.verifyCodeId.getBytes("UTF-8"), Base64.DEFAULT));
                verifyCodeInfo.verifyCodeImage =
                    Base64.decode(val.split("img=")[1].getBytes("UTF-8"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always available in Java, so this branch is not expected to run. If it
                // did, the fields would keep whatever values were set before the exception.
                Utils.dwAssert(false);
                e.printStackTrace();
            }
        }
        return verifyCodeInfo;
    }
}
