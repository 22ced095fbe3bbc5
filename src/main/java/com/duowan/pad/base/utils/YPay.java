/*
 * Singleton bridge between the app and the payment module reached through Ln.call. Static entry
 * points send product-list, balance and recharge requests with the shared instance as the
 * callback. The PayInterface callbacks then feed the results into app state or the UI. In a
 * recharge, onRecharge hands the pay URL to the Alipay SDK on a background thread, and checkSign,
 * on the main thread, forwards a good result for signature checking. onCheckSign then shows a
 * success toast or an error dialog.
 */
package com.duowan.pad.base.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.duowan.Ln;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.L;
import com.duowan.ark.util.StringUtils;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YData;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.dialog.SimpleDialog;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.pay.PayInterface;
import com.duowan.sdk.pay.PayModuleData;

import java.util.ArrayList;
import java.util.List;

public class YPay implements PayInterface {

    /**
     * Single shared instance, passed as the callback to every request made by the static methods.
     */
    private static YPay msInstance = new YPay();
    private ArrayList<PayModuleData.ProductInfo> mProducts;
    /**
     * Bound to the main looper. It is passed to the SDK constructor and posts the SDK result back
     * to the main thread for checkSign.
     */
    private Handler mHandler;
    private static final String ALIPAY_SUCCESS_CODE = "9000";
    /**
     * Last Activity given to recharge(int, Activity). Because it is static and shared, later
     * dialogs and SDK calls use it until it is replaced.
     */
    private static Activity mAct;

    public YPay() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static void queryProductList() {
        Ln.call(E_Interface_Biz.E_pay_queryProductList, msInstance);
    }

    public static void queryBalance() {
        if (YY.isUserLogined()) {
            Ln.call(E_Interface_Biz.E_pay_queryBalance, Ln.getUid(), msInstance);
        }
    }

    /**
     * Returns false when no product price divides coinsCount evenly; see realRecharge.
     */
    public static boolean recharge(int coinsCount, Activity act) {
        mAct = act;
        return msInstance.realRecharge(coinsCount);

    }

    public static void recharge(PayModuleData.ProductInfo pi, int count) {
        // Total cost is the price parsed as a double times count; for example, a price of "10" and
        // a count of 3 give 30.0.
        double cost = Double.valueOf(pi.price) * count;
        Ln.call(E_Interface_Biz.E_pay_rechargeProduct, pi, count, cost, msInstance);
    }

    public static ArrayList<PayModuleData.ProductInfo> getProducts() {
        return msInstance.mProducts;
    }


    @Override
    public void onPaySuccess(PayModuleData.QueryType type, String key, byte[] response) {
    }

    @Override
    public void onPayFailed(PayModuleData.QueryType type, String response) {
        // retry to query product when failed.
        if (type == PayModuleData.QueryType.GetProductList) {
            // Only product-list failures are queried again, right away. Failures of other query
            // types are dropped.
            queryProductList();
        }

    }

    @Override
    public void onProductList(int code, List<PayModuleData.ProductInfo> productsR) {
        // Stores the module's list as the shared product list, then announces PayProductsGot
        // through ModuleCenter.runAsync.
        msInstance.mProducts = (ArrayList) productsR;

        ModuleCenter.runAsync(new Runnable() {
            @Override
            public void run() {
                YY.send(YSignal.PayProductsGot);
            }
        });

    }

    @Override
    public void onBalance(int code, int uid, double balance, String extras) {
        // Balance results for any uid other than the logged-in user are ignored.
        if (Ln.getUid() == uid) {
            ModuleCenter.runAsync(new Runnable() {
                @Override
                public void run() {
                    YY.set(YData.Balance, balance);
                }
            });
        }
    }

    @Override
    public void onOrderVerify(int code, String orderId, String extras) {
        // Each order-verify callback is answered with a verify request for the same order id.
        Ln.call(E_Interface_Biz.E_pay_verifyOrder, new String(orderId), this);
    }

    @Override
    public void onCheckSign(int code, String orderId, String payUrl, String extras) {
        // A code of 1 shows the success toast. Any other code is logged and its extras text is
        // shown in an error dialog.
        if (code == 1) {
            ModuleCenter.runAsync(new Runnable() {
                @Override
                public void run() {
                    YToast.show(R.string.recharge_success);
                }
            });
        } else {
            L.warn(this, "code:" + code + " statusMsg:" + extras);
            ModuleCenter.runAsync(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(extras);
                }
            });
        }
    }

    /**
     * Walks the products from last to first and uses the first one whose price, cut to an int,
     * divides coinsCount evenly, buying coinsCount / price units. For example, with prices 1, 10
     * and 50 and 120 coins, 50 fails (120 % 50 = 20), 10 matches, and 12 units are bought.
     */
    private boolean realRecharge(int coinsCount) {
        for (int i = mProducts.size() - 1; i >= 0; --i) {
            PayModuleData.ProductInfo pi = mProducts.get(i);
            int price = Double.valueOf(pi.price).intValue();
            if (coinsCount % price == 0) {
                int count = coinsCount / price;
                Ln.call(E_Interface_Biz.E_pay_rechargeProduct, pi, count, (double) coinsCount, this);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onRecharge(int code, String orderId, String payUrl, String extras) {
        // Here -1 is the accepted code. Any other code, or a null or empty order id or pay URL,
        // shows the wrong-value error.
        if (code != -1 || StringUtils.isNullOrEmpty(orderId) || StringUtils.isNullOrEmpty(payUrl)) {
            ModuleCenter.runAsync(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(mAct.getString(R.string.recharge_value_wrong));
                }
            });

        } else {
            // The SDK call runs on a new thread. A non-empty result is then posted through
            // mHandler, so checkSign runs on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //在后台线程执行付款，避免阻塞UI线程
                    final String result = YUtils.getAlipayAppResult(mAct, mHandler, payUrl);
                    L.debug(this, "YYPay alipay result: %s", result);

                    if (StringUtils.isNullOrEmpty(result)) {
                        showErrorDialog("the result from alipay-app-pay is emtpy or null");
                        L.error(this, "YYPay parseRechargeGetUrl the result from alipay-app-pay is emtpy or null");
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                checkSign(result);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Only a resultStatus equal to 9000, ignoring case, is forwarded to the payment module for
     * signature checking. Otherwise the memo, or a parse message, is shown as an error.
     */
    private void checkSign(String res) {
        YUtils.AliPayResult ret = YUtils.parseAliPayResult(res);
        if (ret == null) {
            showErrorDialog("YYPay checkSign parse alipay app pay content error");
            L.error(this, "YYPay checkSign parse alipay app pay content error");
        } else {
            try {
                if (StringUtils.isNullOrEmpty(ret.resultStatus)) {
                    showErrorDialog("YYPay recharge error resultStatus from AliPay is null or empty");
                    L.error(this, "YYPay recharge error resultStatus from AliPay is null or empty");
                } else {
                    if (!ret.resultStatus.equalsIgnoreCase(ALIPAY_SUCCESS_CODE)) {
                        showErrorDialog(ret.memo);
                        L.error(this, "YYPay recharge error resultStatus:%s, meno: %s", ret.resultStatus, ret.memo);
                    } else {
                        Ln.call(E_Interface_Biz.E_pay_checkSign, ret.resultStatus, ret.memo, ret.result, this);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                L.error(this, "YYPay checkSign error: %s", e);
            }
        }
    }

    /**
     * The message is shown as the dialog title, and the dialog is built on mAct, the Activity
     * stored by recharge(int, Activity).
     */
    private void showErrorDialog(String message) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(mAct);
        builder.setTitle(message);
        builder.setCancelBtn(R.string.cancel);
        builder.setOkBtn(R.string.confirm);
        builder.create().show();
    }

}
