/*
 * Two-step payment confirmation with results sent as events. doPaymentConfirm fetches confirmUrl
 * with "&t=7". The DES3-decoded JSON reply gives callbackAddr, urlType and urlKey.
 * doPaymentConfirm2 builds a query holding the user's choice, DES3-encodes and URI-encodes it, and
 * requests callbackAddr with ver=1.2. The server's code and info become a YBPayConfirmResult on
 * Event_Biz.YBPayConfirmResult. Error paths send code 0 with "UnKnownError".
 */
package com.duowan.sdk.ybpay;

import android.net.Uri;

import com.duowan.ark.module.Module;
import com.duowan.ark.util.DES3Utils;
import com.duowan.ark.util.L;
import com.duowan.ark.util.Utils;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.Event_Biz;
import com.duowan.sdk.util.http.AsyncHttpRequest;
import com.duowan.sdk.util.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class YBPayModule extends Module {
    /**
     * Result codes carried in YBPayConfirmResult; error paths use KMoneyConfirmResultError.
     */
    public static final int KMoneyConfirmResultError = 0;
    public static final int KMoneyConfirmResultSuccess = 1;
    public static final int KMoneyConfirmRemindOnceResultSuccess = 2;
    public static final int KMoneyConfirmResultUserCanceled = -31;
    public static final int KMoneyConfirmResultRequestTimeout = -41;
    public static final String KMoneyConfirmResultUnKnownError = "UnKnownError";
    
    private static final String KKeyConfirmData = "data";
    private static final String KKeyClientVer = "ver";

    private static final String KKeyUrlType = "urlType";
    private static final String KKeyUrlKey = "urlKey";
    private static final String KKeyConfirm = "confirm";
    private static final String KKeyDeductSettings = "deductSettings";
    private static final String KKeyResultCode = "code";
    private static final String KKeyResultInfo = "info";

    /**
     * Begins with '&', so the URL it is appended to must already carry a query string.
     */
    private static final String KFixedTail = "&t=7";
    
    /**
     * Flag values for the confirm and deductSettings parameters.
     */
    private static final String KResultYes = "1";
    private static final String KResultNo = "0";
    
    public YBPayModule() {
        mName = E_Const_Biz.moduleName("yy.ybpay");
    }
    
    public enum PayConfirm {
        RemindEveryTime, RemindOnce, Cancel
    }
    
    public static final class YBPayConfirmResult
    {
        /**
         * Package-private, so only code in this package reads the fields.
         */
        String mResultInfo;
        int mResultCode;
        public YBPayConfirmResult(String info, int code) {
            mResultInfo = info;
            mResultCode = code;
        }
    }
    
    /**
     * Returns at once; the outcome arrives only as an Event_Biz.YBPayConfirmResult event.
     */
    public void doPaymentConfirm(String confirmUrl, final PayConfirm type) {        
        final String finalUrl = confirmUrl + KFixedTail;
        
        AsyncHttpRequest.request(finalUrl, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(String response) {
                try {
                    // Any exception from decoding, JSON parsing or starting the second request
                    // turns into an error event here.
                    doPaymentConfirm2(response, type);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.dwAssert(false);
                    Event_Biz.YBPayConfirmResult.send(new YBPayConfirmResult(KMoneyConfirmResultUnKnownError, KMoneyConfirmResultError));
                }
            }

            @Override
            public void onFail(Exception ex) {
                L.error(this, "doPaymentConfirm fail!%s", ex.getMessage());
                Utils.dwAssert(false);
                Event_Biz.YBPayConfirmResult.send(new YBPayConfirmResult(KMoneyConfirmResultUnKnownError, KMoneyConfirmResultError));
            }
            
        });
    }

    private void doPaymentConfirm2(String result, final PayConfirm type) throws Exception {
        //开始调用服务器确认接口
        String resultAfterDecode = DES3Utils.decode(result);
        // getString throws JSONException if callbackAddr, urlType or urlKey is missing; the
        // onSuccess catch in doPaymentConfirm handles it.
        final JSONObject jsonObj = new JSONObject(resultAfterDecode);
        final String callbackaddr = jsonObj.getString("callbackAddr");
        String tailConfirm = "";
        // RemindEveryTime gives "confirm=1&deductSettings=0", RemindOnce gives
        // "confirm=1&deductSettings=1", Cancel gives "confirm=0&deductSettings=0"; a null type
        // throws NullPointerException here, which also becomes an error event.
        switch (type) {
            case RemindEveryTime:
                tailConfirm += (KKeyConfirm + "=" + KResultYes);
                tailConfirm += ("&" + KKeyDeductSettings +"=" + KResultNo);
                break;
            case RemindOnce:
                tailConfirm += (KKeyConfirm + "=" + KResultYes);
                
                // The literal "1" has the same value as KResultYes.
                tailConfirm += ("&" + KKeyDeductSettings +"=" + "1");
                break;
            case Cancel:
                tailConfirm += (KKeyConfirm + "=" + KResultNo);
                tailConfirm += ("&" + KKeyDeductSettings +"=" + KResultNo);
                break;
            default:
                Utils.dwAssert(false);
                break;
        }
        
        // urlType and urlKey are appended unescaped, e.g.
        // "confirm=1&deductSettings=0&urlType=a&urlKey=b" before encryption.
        final String urlType = jsonObj.getString("urlType");
        tailConfirm += ("&" + KKeyUrlType + "=" + urlType);
        
        final String urlKey = jsonObj.getString("urlKey");
        tailConfirm += ("&" + KKeyUrlKey + "=" + urlKey);
        
        tailConfirm = DES3Utils.encode(tailConfirm);
        // URI-encoding escapes characters outside the unreserved set, so the ciphertext stays a
        // single data value.
        tailConfirm = Uri.encode(tailConfirm);
        
        // Yields "callbackAddr?data=<encoded>&ver=1.2&t=7".
        final String finalConfirmUrl = callbackaddr + "?"
                                   + KKeyConfirmData + "=" + tailConfirm
                                   + "&" + KKeyClientVer + "=" + "1.2"
                                   + KFixedTail;
        
        // Issued from the first onSuccess on the Handler thread, so this request's Handler, and
        // its callbacks, use that same thread.
        AsyncHttpRequest.request(finalConfirmUrl, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(String response) {
                try {
                    final JSONObject jsonObj = new JSONObject(response);
                    final String resultCode = jsonObj.getString(KKeyResultCode);
                    final String resultInfo = jsonObj.getString(KKeyResultInfo);
                    // The code arrives as text, e.g. "1" becomes 1, which equals
                    // KMoneyConfirmResultSuccess.
                    final int result = Integer.parseInt(resultCode);
                    Event_Biz.YBPayConfirmResult.send(new YBPayConfirmResult(resultInfo, result));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.dwAssert(false);
                    Event_Biz.YBPayConfirmResult.send(new YBPayConfirmResult(KMoneyConfirmResultUnKnownError, KMoneyConfirmResultError));
                }
            }

            @Override
            public void onFail(Exception ex) {
                L.error(this, "doPaymentConfirm fail!%s", ex.getMessage());
                Utils.dwAssert(false);
                Event_Biz.YBPayConfirmResult.send(new YBPayConfirmResult(KMoneyConfirmResultUnKnownError, KMoneyConfirmResultError));
            }
        });
    }
}
