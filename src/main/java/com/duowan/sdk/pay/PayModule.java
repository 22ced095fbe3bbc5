/*
 * Builds signed pay-gateway requests for the product list, balance, recharge orders, order
 * verification and post-payment sign checks, sends each as an HTTP GET, and turns the replies into
 * PayInterface callbacks. Every signed request follows the same steps: a JSON body is formatted
 * and prefixed with "data=", that raw text is SHA-1 hashed and turned into a token by
 * UAuth.getToken2, and the URL-encoded token and body are joined as "sign=...&data=..." onto an
 * endpoint URL that also carries the configured appId. sendQuery passes the raw reply bytes to
 * onPaySuccess, then parses them on an AsyncTask and dispatches by QueryType. A reply is
 * URL-decoded and rejected unless its appId matches the configured one, and the JSON after "data="
 * supplies the status fields. App ids and version come from the PayConfig held by this module's
 * PayModuleData.
 */
package com.duowan.sdk.pay;

import android.os.AsyncTask;
import android.os.Build;

import com.duowan.Ln;
import com.duowan.ark.app.E_Const;
import com.duowan.ark.module.Module;
import com.duowan.ark.util.L;
import com.duowan.ark.util.StringUtils;
import com.duowan.ark.util.Utils;
import com.duowan.mobile.uauth.UAuth;
import com.duowan.sdk.pay.PayModuleData.ProductInfo;
import com.duowan.sdk.pay.PayModuleData.QueryType;
import com.duowan.sdk.util.HttpService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayModule extends Module {

    /**
     * Passed through udbAppId() as the first argument of UAuth.getToken2 for every signed request.
     */
    private static final String DEFAULT_UDB_APP_ID = "YOUR_UDB_APP_ID";

    /**
     * Supplied by url() as the first %s of each endpoint template; the trailing '/' lets templates
     * append paths such as "wap/query.do" directly.
     */
    private static final String PAY_URL = "https://pay-gate.example/ut/";

    /**
     * In each endpoint template the three %s are filled in order with the base URL, appId(), and
     * the "sign=...&data=..." query built from SIGN.
     */
    private static final String VERIFY_ORDER_URL = "%swap/query.do?appId=%s&%s";  //用订单Id验证订单有效性
    private static final String RECHARGE_CHECK_SIGN_URL = "%sch/util/checkSign.do?appId=%s&%s"; //校验充值后结果
    private static final String VERIFY_DATA = "{\"orderId\":\"%s\"}";
    private static final String RECHARGE_URL = "%swap/recharge.do?appId=%s&%s";      //请求生成订单
    /**
     * Arguments in order: channel, pay method, product name, payAmount to two decimals (12.5
     * becomes "12.50"), product-list appId as source, pay unit name, return URL, uid as an
     * integer, product-list appId again as category source, and the user agent.
     */
    private static final String RECHARGE_DATA = "{\"chId\":\"%s\",\"payMethod\":\"%s\",\"prodName\":\"%s\",\"payAmount\":\"%.2f\",\"source\":\"%s\",\"payUnit\":\"%s\",\"returnUrl\":\"%s\",\"userId\":{\"yyuid\":\"%d\"},\"category\":{\"source\":\"%s\",\"userAgent\":\"%s\",\"desc\":\"\"}}";
    /**
     * userId is a JSON string holding escaped JSON, so the server sees the text {"yyuid":"<uid>"}
     * rather than a nested object.
     */
    private static final String RECHARGE_CHECK_SIGN_DATA = "{\"chId\":\"%s\",\"payMethod\":\"%s\",\"resultStatus\":\"%s\",\"memo\":\"%s\",\"result\":\"%s\", \"userId\":\"{\\\"yyuid\\\":\\\"%s\\\"}\"}";
    private static final String QUERY_BALANCE_URL = "%syb/balance/query.do?appId=%s&%s";      //查询余额
    private static final String BALANCE_DATA = "{\"yyuid\":\"%d\"}";
    private static final String PAYMETHOD = "WapApp";
    private static final String CHID = "zfb";

    /**
     * DATA wraps a body as the data parameter; SIGN puts the sign first, so a query reads
     * "sign=<encoded token>&data=<encoded body>".
     */
    private static final String DATA = "data=%s";
    private static final String SIGN = "sign=%s&%s";
    /**
     * Used only when parsing replies: DATA_PREFIX marks where the reply JSON starts, DATA_APP_ID
     * where checkAppId reads the echoed appId.
     */
    private static final String DATA_PREFIX = "data=";
    private static final String DATA_APP_ID = "appId=";
    private static final String DATA_STATUS_CODE = "statusCode";
    private static final String DATA_STATUS_MSG = "statusMsg";
    private static final String DATA_YY_UID = "yyuid";
    private static final String DATA_BALANCE = "balance";

    private static final String ORDERID = "orderId";
    private static final String PAYURL = "payUrl";

    private static final String PRODUCT_ID = "product_id";
    private static final String NAME = "name";
    private static final String DATE = "date";
    private static final String STORE = "store";
    private static final String PRICE = "price";
    private static final String CURRENCY_CODE = "currency_code";

    /**
     * Not signed; only the product-list appId and version from the config are filled in.
     */
    private static final String QUERY_PRODUCT_LIST_URL = "https://iap-proxy.example/iap_list.php?app_id=%s&v=%s";

    private PayModuleData mData;
    /**
     * Maps each balance, recharge or verify request URL to the unencoded token it was signed with;
     * entries are added after the request starts and never removed here.
     */
    private HashMap<String , String> mUrlSha1HashMap = new HashMap<String, String>();

    /**
     * Module and data share the "yy.pay" module name, and addData attaches mData so its PayConfig
     * goes with the module.
     */
    public PayModule() {
        mData = new PayModuleData();
        mName = E_Const.moduleName("yy.pay");
        addData(mData);
    }

    /**
     * The Object argument is cast to PayInterface, so any other type throws ClassCastException
     * here.
     */
    public void queryProductList(Object payInterface) {
        queryProductListInternal((PayInterface)payInterface);
    }

    private void queryProductListInternal(PayInterface payInterface) {
        String appId = mData.mConfig.getProductListAppId();
        String version = mData.mConfig.getProductListVersion();
        String url = String.format(QUERY_PRODUCT_LIST_URL, appId, version);
        sendQuery(url, PayModuleData.QueryType.GetProductList, payInterface);
    }

    /**
     * A null uid throws NullPointerException when unboxed, before the uid check runs.
     */
    public void queryBalance(Integer uid, Object payInterface) {
        queryBalanceInternal(uid, (PayInterface)payInterface);
    }

    /**
     * A non-positive uid, an empty appId or an empty token is only logged, with no callback, so
     * the caller hears nothing. Trace for uid 42: the body is {"yyuid":"42"}, the token covers
     * data={"yyuid":"42"} unencoded, and the URL carries data=%7B%22yyuid%22%3A%2242%22%7D.
     */
    private void queryBalanceInternal(int uid, PayInterface payInterface) {
        if (uid <= 0) {
            L.error(this, "queryBalance invalid uid: %d", uid);
            return;
        }

        String appId = appId();
        if (StringUtils.isNullOrEmpty(appId)) {
            L.error(this, "queryBalance invalid appId: %s", appId);
            return;
        }
        // Raw and encoded forms are built side by side because the signature is computed over the
        // raw text while the URL needs the encoded one.
        String data = new Formatter().format(BALANCE_DATA, uid).toString();
        String encodeData = encode(data);

        data = new Formatter().format(DATA, data).toString();
        encodeData = new Formatter().format(DATA, encodeData).toString();

        String sign = token(data);
        if (StringUtils.isNullOrEmpty(sign)) {
            L.error(this, "queryBalance invalid token: %s", sign);
            return;
        }
        String encodedSign = encode(sign);
        encodeData = new Formatter().format(SIGN, encodedSign, encodeData).toString();
        String url = new Formatter().format(QUERY_BALANCE_URL, url(), appId, encodeData).toString();
        sendQuery(url, PayModuleData.QueryType.Balance, payInterface);

        // The stored token is the unencoded one, unlike the encoded copy in the URL.
        mUrlSha1HashMap.put(url, sign);
    }

    /**
     * uid comes from Ln.getUid(). currencyCode must exactly match a PayUnit constant name (CNY or
     * USD), or valueOf throws IllegalArgumentException, and a null code throws
     * NullPointerException.
     */
    public void rechargeProduct(ProductInfo prodDetail, Integer amount, Double payAmount, Object payInterface) {
        rechargeInternal(prodDetail.productId, prodDetail.name, prodDetail.price, amount, payAmount, PayModuleData.PayUnit.valueOf(prodDetail.currencyCode), prodDetail.returnUrl, Ln.getUid(), (PayInterface)payInterface);
    }

    public void recharge(String prodId, String prodName, String prodDesc, Integer amount, Double payAmount, PayModuleData.PayUnit payUnit, String returnUrl, Integer uid, Object payInterface) {
        rechargeInternal(prodId, prodName, prodDesc, amount, payAmount, payUnit, returnUrl, uid, (PayInterface)payInterface);
    }

    /**
     * A failed argument check, an empty appId or an empty product-list appId is logged without a
     * callback; an empty token returns with neither log nor callback. amount is only checked to be
     * positive; the sum sent is payAmount.
     */
    private void rechargeInternal(String prodId, String prodName, String prodDesc, int amount, double payAmount, PayModuleData.PayUnit payUnit, String returnUrl, int uid, PayInterface payInterface) {
        if (!checkRechargeArgument(prodName, amount, payAmount, payUnit, returnUrl, uid)) {
            L.error(this, "recharge invalid argument prodName: %s, amount: %d, payAmount: %d, payUnit: %s, returnUrl: %s, uid: %d",
                    prodName, amount, payAmount, payUnit, returnUrl, uid);
            return;
        }

        String appId = appId();
        if (StringUtils.isNullOrEmpty(appId)) {
            L.error(this, "YYPay recharge invalid appId: %s", appId);
            return;
        }

        String productAppId = getProductListAppId();
        if (StringUtils.isNullOrEmpty(productAppId)) {
            L.error(this, "recharge invalid product list appId: %s", productAppId);
            return;
        }

        // The product-list appId fills both source fields, and payUnit.name() gives "CNY" or
        // "USD".
        String data = new Formatter().format(RECHARGE_DATA, CHID, PAYMETHOD, prodName, payAmount, productAppId, payUnit.name(), returnUrl, uid, productAppId, userAgent()).toString();
        String encodeData = encode(data);

        data = new Formatter().format(DATA, data).toString();
        encodeData = new Formatter().format(DATA, encodeData).toString();

        String sign = token(data);
        if (StringUtils.isNullOrEmpty(sign)) {
            return;
        }
        String encodedSign = encode(sign);
        encodeData = new Formatter().format(SIGN, encodedSign, encodeData).toString();
        String urlRecharge = new Formatter().format(RECHARGE_URL, url(), appId, encodeData).toString();
        sendQuery(urlRecharge, PayModuleData.QueryType.Recharge, payInterface);

        mUrlSha1HashMap.put(urlRecharge, sign);
    }

    /**
     * Gives "Android " followed by Build.VERSION.RELEASE, sent as the category userAgent.
     */
    static  String userAgent(){
        return "Android"+" "+Build.VERSION.RELEASE;
    }

    
    public void verifyOrder(String orderId, Object payInterface) {
        verifyOrderInternal(orderId, (PayInterface)payInterface);

    }
    
    /**
     * Same pipeline as the balance query, with the body {"orderId":"<orderId>"} and the reply
     * parsed by parseVerifyOrderWithCall.
     */
    public void verifyOrderInternal(String orderId, PayInterface payInterface) {
        if (StringUtils.isNullOrEmpty(orderId)) {
            L.error(this, "verifyOrder invalid orderId: %s", orderId);
            return;
        }

        String appId = appId();
        if (StringUtils.isNullOrEmpty(appId)) {
            L.error(this, "verifyOrder invalid appId: %s", appId);
            return;
        }
        String data = new Formatter().format(VERIFY_DATA, orderId).toString();
        String encodeData = encode(data);

        data = new Formatter().format(DATA, data).toString();
        encodeData = new Formatter().format(DATA, encodeData).toString();
        
        String sign = token(data);
        if (StringUtils.isNullOrEmpty(sign)) {
            L.error(this, "verifyOrder invalid token: %s", sign);
            return;
        }
        String encodedSign = encode(sign);
        encodeData = new Formatter().format(SIGN, encodedSign, encodeData).toString();
        String url = new Formatter().format(VERIFY_ORDER_URL, url(), appId, encodeData).toString();
        sendQuery(url, PayModuleData.QueryType.Verify_Order, payInterface);

        mUrlSha1HashMap.put(url, sign);
    }

    /**
     * uid comes from Ln.getUid() and the URL uses the configured appId. result comes with its
     * quotes already escaped (YUtils.parseAliPayResult). The token is encoded and sent after the
     * same empty check the other requests make.
     */
    public void checkSign(String resultStatus, String memo, String result, Object payInterface) {
        // resultStatus and memo are escaped for JSON here, while result is put in exactly as
        // received.
        String data = String.format(RECHARGE_CHECK_SIGN_DATA, CHID, PAYMETHOD, jsonEscape(resultStatus), jsonEscape(memo), result, Ln.getUid());
        String encodeData = encode(data);
        data = String.format(DATA, data);
        encodeData = String.format(DATA, encodeData);
        String sign = token(data);
        if (StringUtils.isNullOrEmpty(sign)) {
            L.error(this, "checkSign invalid token: %s", sign);
            return;
        }
        // Only the encoded token goes into the URL; the raw token is used for the empty check.
        sign = encode(sign);
        encodeData = String.format(SIGN, sign, encodeData);

        // appId() is read here without the empty check the other requests make.
        String url = String.format(RECHARGE_CHECK_SIGN_URL, url(), appId(), encodeData);
        sendQuery(url, PayModuleData.QueryType.Check_Sign, (PayInterface)payInterface);
    }

    /**
     * JSONObject.quote returns the text escaped and wrapped in double quotes, and dropping the
     * first and last character leaves only the escaped content, e.g. a"b becomes a\"b. Null stays
     * null, which String.format then prints as "null".
     */
    private static String jsonEscape(String s) {
        if (s == null) {
            return null;
        }
        String quoted = JSONObject.quote(s);
        return quoted.substring(1, quoted.length() - 1);
    }


    /**
     * Always returns true; a failed download goes to onPayFailed. On success onPaySuccess gets the
     * raw bytes on whatever thread HttpService calls back on, and only then does the typed parser
     * run on an AsyncTask background thread, so onBalance, onRecharge and the other typed
     * callbacks arrive off that thread.
     */
    boolean sendQuery(String url, final QueryType type, final PayInterface payInterface) {
        HttpService.get(url, new HttpService.OnDownloadListener() {
            @Override
            public void onDownloadFailed(String url) {
                payInterface.onPayFailed(type, url);
            }

            @Override
            public void onDownloadDone(final byte[] data, final String url) {
                payInterface.onPaySuccess(type, url, data);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (type == QueryType.GetProductList) {
                            parseProductListAndCall(data, payInterface);
                        } else if (type == QueryType.Balance) {
                            parseBalanceWithCall(data, payInterface);
                        } else if (type == QueryType.Recharge) {
                            parseRechargeWithCall(data, payInterface);
                        } else if (type == QueryType.Verify_Order) {
                            parseVerifyOrderWithCall(data, payInterface);
                        } else if (type == QueryType.Check_Sign) {
                            parseCheckSignWithCall(data, payInterface);
                        } else {
                            // Reached only for a null type, since every QueryType constant has a
                            // branch above.
                            L.error(this, "wrong type in pay query" + String.valueOf(type));
                        }
                        return null;
                    }
                }.execute();

            }
        });
        return true;
    }

    /**
     * URL-encodes as UTF-8, so a space becomes '+' and '{' becomes "%7B"; if the exception is
     * caught, the input is returned unchanged.
     */
    private String encode(String data) {
        try {
            data = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            L.error(this, "encode exception: %s", e);
        }
        return data;
    }

    /**
     * Reverses encode on reply text; if the exception is caught, the input is returned unchanged.
     */
    private String decode(String data) {
        try {
            data = URLDecoder.decode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            L.error(this, "decode exception: %s", e);
        }
        return data;
    }

    /**
     * The hash covers the unencoded "data=..." string, so the server must rebuild that exact text
     * to check the token. The full text is logged at verbose level.
     */
    private String token(String data) {
        L.verbose(this, "Alex token new text: %s", data);
        return UAuth.getToken2(udbAppId(), Utils.sha1(data));
    }

    private String udbAppId() {
		return DEFAULT_UDB_APP_ID;
	}

	String getProductListAppId() {
        return mData.mConfig.getProductListAppId();
    }

    String getProductListVersion() {
        return mData.mConfig.getProductListVersion();
    }

    String appId() {
        return mData.mConfig.getAppId();
    }

    private String url() {
        return PAY_URL;
    }

    /**
     * Zero payAmount passes, and so does NaN, because !(NaN < 0) is true.
     */
    private boolean checkRechargeArgument(String prodName, int amount, double payAmount, PayModuleData.PayUnit payUnit, String returnUrl, int uid) {
        return !StringUtils.isNullOrEmpty(prodName)
                && amount > 0
                && !(payAmount < 0)
                && payUnit != null
                && !StringUtils.isNullOrEmpty(returnUrl)
                && uid > 0;
    }

    /**
     * Reads from the first "appId=" up to the next "&", e.g. "appId=123&data=..." gives "123". If
     * appId is the last parameter with no following "&", end is -1 and the check fails.
     */
    private boolean checkAppId(String data) {
        int start = data.indexOf(DATA_APP_ID) ;
        int end = data.indexOf("&",start);
        if (start < 0 || end < 0) {
            return false;
        }

        String appId = data.substring(start + DATA_APP_ID.length(), end);
        if (StringUtils.equal(appId, appId())) {
            return true;
        }

        return false;
    }

    /**
     * Every array element becomes a ProductInfo, with absent fields set to "" by optString. A
     * JSONException stops the loop, but the items already added are still delivered, and
     * onProductList always gets code 1. The bytes are decoded with the platform default charset.
     */
    private List<ProductInfo> parseProductListAndCall(byte[] data, PayInterface payInterface){
        List<ProductInfo> productList = new ArrayList<ProductInfo>();
        try {
            JSONArray jsonArray = new JSONArray(new String(data));
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                if (jo != null) {
                    ProductInfo productInfo = new ProductInfo();
                    productInfo.productId = jo.optString(PRODUCT_ID);
                    productInfo.name = jo.optString(NAME);
                    productInfo.date = jo.optString(DATE);
                    productInfo.store = jo.optString(STORE);
                    productInfo.price = jo.optString(PRICE);
                    productInfo.currencyCode = jo.optString(CURRENCY_CODE);
                    productList.add(productInfo);
                }
            }
        } catch (JSONException e) {
            L.error("YYPayUtils", "YYPay parseProductList JSONException error: %s", e);
        }

        payInterface.onProductList(1, productList);
        return productList;
    }

    /**
     * Result codes: -8 for an empty reply, -9 for an appId mismatch, and -3 left in place when the
     * content is empty or the JSON fails; otherwise PayConstant maps statusCode.
     */
    private void parseBalanceWithCall(byte[] data, PayInterface payInterface) {
        int ret = -3;
        int uid = -1;
        double balance = 0.0;
        String msg = "";

        String sb = decode(new String(data));

        if (StringUtils.isNullOrEmpty(sb)) {
            L.error(this, "parseBalance result.content is empty");
            ret = -8;
            payInterface.onBalance(ret, uid, balance, msg);
            return;
        }

        if (!checkAppId(sb)) {
            L.error(this, "parseBalance appId check fail");
            ret = -9;
            payInterface.onBalance(ret, uid, balance, msg);
            return;
        }

        // If the reply has no "data=", indexOf gives -1 and parsing starts at index 4.
        int start = sb.indexOf(DATA_PREFIX) + DATA_PREFIX.length();
        String content = sb.substring(start);
        if (!StringUtils.isNullOrEmpty(content)) {
            try {
                JSONObject jsonObj = new JSONObject(content);
                // A missing balance gives NaN from optDouble, and a missing yyuid gives 0 from
                // optInt.
                balance = jsonObj.optDouble(DATA_BALANCE);
                uid = jsonObj.optInt(DATA_YY_UID);
                String dataVal = jsonObj.optString(DATA_STATUS_CODE);
                ret = PayConstant.getBalanceCode(dataVal);
                msg = jsonObj.optString(DATA_STATUS_MSG);
            } catch (JSONException e) {
                L.error(this, "YYPay parseBalance JSONException error: %s", e);
            }
        }

        payInterface.onBalance(ret, uid, balance, msg);
    }

    /**
     * Same steps as the balance parser, but an empty reply gives -14; -9 means appId mismatch and
     * -3 stays when the JSON is empty or fails.
     */
    private void parseRechargeWithCall(byte[] data, PayInterface payInterface) {
        int ret = -3;
        String orderId = null;
        String payUrl = null;
        String err = null;

        String sb = decode(new String(data));

        if (StringUtils.isNullOrEmpty(sb)) {
            L.error(this, "YYPay parseRecharge result.content is empty");
            ret = -14;
            payInterface.onRecharge(ret, orderId, payUrl, err);
            return;
        }

        if (!checkAppId(sb)) {
            L.error(this, "YYPay parseRecharge appId check fail");
            ret = -9;
            payInterface.onRecharge(ret, orderId, payUrl, err);
            return;
        }

        int start = sb.indexOf(DATA_PREFIX) + DATA_PREFIX.length();
        String content = sb.substring(start);

        if (!StringUtils.isNullOrEmpty(content)) {
            try {
                JSONObject jsonObj = new JSONObject(content);
                payUrl = jsonObj.optString(PAYURL);
                String dataVal = jsonObj.optString(DATA_STATUS_CODE);
                ret = PayConstant.getRechargeCode(dataVal);
                orderId = jsonObj.optString(ORDERID);
                err = jsonObj.optString(DATA_STATUS_MSG);
            } catch (JSONException e) {
                L.error(this, "YYPay parseRecharge JSONException error: %s", e);
            }
        }

        payInterface.onRecharge(ret, orderId, payUrl, err);
    }
    
    /**
     * The default is -2 here, not -3, so an empty or unparsable JSON body gives onOrderVerify -2;
     * empty replies give -14 and an appId mismatch -9.
     */
    private void parseVerifyOrderWithCall(byte []data, PayInterface payInterface) {
        int ret = -2;
        String orderId = null;
        String errorMsg = null;

        String sb = decode(new String(data));

        if (StringUtils.isNullOrEmpty(sb)) {
            L.error(this, "parseVerifyOrder result.content is empty!");
            ret = -14;
            payInterface.onOrderVerify(ret, orderId, errorMsg);
            return;
        }

        if (!checkAppId(sb)) {
            L.error(this, "parseVerifyOrder appId check fail");
            ret = -9;
            payInterface.onOrderVerify(ret, orderId, errorMsg);
            return;
        }

        int start = sb.indexOf(DATA_PREFIX) + DATA_PREFIX .length();
        String content = sb.substring(start);

        if (!StringUtils.isNullOrEmpty(content)) {
            try {
                JSONObject jsonObj = new JSONObject(content);
                orderId = jsonObj.optString(ORDERID);
                String dataVal = jsonObj.optString(DATA_STATUS_CODE);
                ret = PayConstant.getVerifyCode(dataVal);
                errorMsg = jsonObj.optString(DATA_STATUS_MSG);
            } catch (JSONException e) {
                L.error(this, "parseVerifyOrder JSONException error: %s", e);
            }
        }

        payInterface.onOrderVerify(ret, orderId, errorMsg);
    }

    /**
     * Maps statusCode with getRechargeCode like the recharge parser, but early failures also put
     * their reason in err, and the whole decoded reply is logged at info level.
     */
    private void parseCheckSignWithCall(byte[] data, PayInterface payInterface) {

        int ret = -3;
        String orderId = null;
        String payUrl = null;
        String err = null;

        String sb = decode(new String(data));

        L.info("DanaparseCheckSign","content = %s",sb);

        if (StringUtils.isNullOrEmpty(sb)) {
            L.error(this, "YYPay parseRecharge result.content is empty");
            ret = -14;
            err = "YYPay parseRecharge result.content is empty";
            payInterface.onCheckSign(ret, orderId, payUrl, err);
            return;
        }

        if (!checkAppId(sb)) {
            L.error(this, "YYPay parseRecharge appId check fail");
            ret = -9;
            err = "YYPay parseRecharge appId check fail";
            payInterface.onCheckSign(ret, orderId, payUrl, err);
            return;
        }

        int start = sb.indexOf(DATA_PREFIX) + DATA_PREFIX.length();
        String content = sb.substring(start);

        if (!StringUtils.isNullOrEmpty(content)) {
            try {
                JSONObject jsonObj = new JSONObject(content);
                payUrl = jsonObj.optString(PAYURL);
                String dataVal = jsonObj.optString(DATA_STATUS_CODE);
                ret = PayConstant.getRechargeCode(dataVal);
                orderId = jsonObj.optString(ORDERID);
                err = jsonObj.optString(DATA_STATUS_MSG);
            } catch (JSONException e) {
                L.error(this, "YYPay parseRecharge JSONException error: %s", e);
            }
        }

        payInterface.onCheckSign(ret, orderId, payUrl, err);
    }
}
